/*
 * Helpers for Swing trees and for lists of favorite paths. The tree helpers expand or collapse a
 * node's whole subtree and build popup menu items that call them on a chosen node or on the model
 * root. The favorite helpers treat an ArrayList of path strings as a set of entries stored without
 * a trailing separator. They also report whether a path is a favorite or lies above one.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeUtils {
    /**
     * Returns the tree's own TreePath for the row that shows the given path. When getRowForPath
     * gives -1 and no row path comes back, for example for a node under a collapsed parent, the
     * given path is returned unchanged.
     */
    public static TreePath validTreePath(JTree tree, TreePath treePath) {
        int row = tree.getRowForPath(treePath);
        TreePath check = tree.getPathForRow(row);
        if (check != null) treePath = check;
        return treePath;
    }

    /**
     * Walks the subtree depth-first and expands or collapses each node only after all its
     * descendants. For root A with child B holding leaf C, expanding visits C, then B, then A;
     * expanding the leaf has no visible effect.
     */
    public static void expandCollapseTree(JTree tree, TreePath parent, boolean bExpand) {
        parent = validTreePath(tree, parent);
        // The last path component must be a TreeNode, or this cast throws.
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() > 0) {
            Enumeration<?> e = node.children();
            while (e.hasMoreElements()) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandCollapseTree(tree, path, bExpand);
            }
        }
        // Expansion or collapse must be done bottom-up
        if (bExpand) {
            tree.expandPath(parent);
        } else {
            tree.collapsePath(parent);
        }
    }

    /**
     * Menu type selectors: DEFAULT adds all four items, each other value adds only its own item,
     * and any unlisted value adds none.
     */
    public static int MENU_TYPE_DEFAULT = 0;
    public static int MENU_TYPE_EXPAND = 1;
    public static int MENU_TYPE_COLLAPSE = 2;
    public static int MENU_TYPE_EXPAND_ALL = 3;
    public static int MENU_TYPE_COLLAPSE_ALL = 4;

    public static void createExpandCollapseMenu(JTree tree, TreePath parent, JComponent popup) {
        createExpandCollapseMenu(tree, parent, popup, MENU_TYPE_DEFAULT);
    }

    /**
     * The listeners capture tree and parent now, so each item acts on the node the menu was built
     * for even if the selection changes later.
     */
    public static void createExpandCollapseMenu(JTree tree, TreePath parent, JComponent popup, int menuType) {
        if (menuType == MENU_TYPE_DEFAULT || menuType == MENU_TYPE_EXPAND) {
            JMenuItem item = new JMenuItem(MainFrame.bEnglish ? "Expand" : "展开");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    expandCollapseTree(tree, parent, true);
                }
            });
            popup.add(item);
        }
        if (menuType == MENU_TYPE_DEFAULT || menuType == MENU_TYPE_COLLAPSE) {
            JMenuItem item = new JMenuItem(MainFrame.bEnglish ? "Collapse" : "收起");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    expandCollapseTree(tree, parent, false);
                }
            });
            popup.add(item);
        }
        if (menuType == MENU_TYPE_DEFAULT || menuType == MENU_TYPE_EXPAND_ALL) {
            JMenuItem item = new JMenuItem(MainFrame.bEnglish ? "Expand All" : "展开全部");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Expand All starts from the model root rather than from parent.
                    TreeNode root = (TreeNode) tree.getModel().getRoot();
                    expandCollapseTree(tree, new TreePath(root), true);
                }
            });
            popup.add(item);
        }
        if (menuType == MENU_TYPE_DEFAULT || menuType == MENU_TYPE_COLLAPSE_ALL) {
            JMenuItem item = new JMenuItem(MainFrame.bEnglish ? "Collapse All" : "收起全部");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TreeNode root = (TreeNode) tree.getModel().getRoot();
                    TreePath rootPath = new TreePath(root);
                    // Collapse All collapses each child of the root instead of the root itself, so
                    // the root stays open and its first-level children stay visible.
                    Enumeration<?> itemcheck = root.children();
                    while (itemcheck.hasMoreElements()) {
                        TreeNode n = (TreeNode) itemcheck.nextElement();
                        TreePath path = rootPath.pathByAddingChild(n);
                        expandCollapseTree(tree, path, false);
                    }
                }
            });
            popup.add(item);
        }
    }

    /**
     * Exact, case-sensitive comparison with each entry; path must not be null.
     */
    public static boolean isFavorite(String path, ArrayList<String> favorPaths) {
        for (String favorPath : favorPaths) {
            if (path.compareTo(favorPath) == 0) return true;
        }
        return false;
    }

    public static boolean checkFavoritePath(String path, ArrayList<String> favorPaths) {
        for (String favorPath : favorPaths) {
            // True when path equals a favorite or is a folder above one. With / as separator,
            // appending it stops "/a" from matching "/ab/c": "/a/" is a prefix of "/a/b" but not
            // of "/ab/c".
            if (favorPath.startsWith(path + File.separator) || favorPath.compareTo(path) == 0) {
                return true;
            }
        }
        return false;
    }

    public static void addFavoritePath(String path, ArrayList<String> favorPaths) {
        // Strips one trailing separator so that "/a/" and "/a" are stored as one entry; only one
        // is stripped, so "/a//" becomes "/a/".
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        // The contains check keeps the list free of duplicates.
        if (!favorPaths.contains(path))
            favorPaths.add(path);
    }

    public static void removeFavoritePath(String path, ArrayList<String> favorPaths) {
        // Normalized the same way as in addFavoritePath, so a path given with a trailing separator
        // still finds its stored entry.
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        // remove(Object) drops the first equal entry, and because addFavoritePath rejects
        // duplicates, that is the only one.
        if (favorPaths.contains(path))
            favorPaths.remove(path);
    }

}
