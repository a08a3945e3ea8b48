/*
 * Shows heap objects in a Swing window as a tree that can load its children on demand, with a
 * search bar, a result table and a right-click menu that opens other views for the selected nodes.
 * The static main factory builds the frame and passes it to the supplied ViewInterface. It then
 * either fills a flat tree of object ids (lazy mode) or lets the interface fill the tree itself.
 * In lazy mode, expand and collapse events call back into the interface to load children, and the
 * same interface adds its own entries to each popup menu. Search goes to a Groovy script handler
 * and lists the matches in a table below the tree; picking a row selects and reveals that node.
 * Highlight state lives in the shared cell renderer and is toggled by F2, by the menu, or by a
 * delayed single left click.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import com.lanbevan.script.GroovyHandler;
import com.lanbevan.script.apps.heapAnalyzer.ui.table.HighlightTreeCellRenderer;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class JTreeViewFrame extends JFrame {
    /**
     * Tree in the upper half of the split; the constructor sets no model, so showVariable or
     * onTreeDataInit must fill it.
     */
    JTree mTree = null;
    /**
     * Hidden root made by showVariable, with one child per object id.
     */
    DefaultMutableTreeNode mRootNode = null;

    /**
     * Owner window, used to place this frame, for IPC calls, for clipboard copies and to turn node
     * text into addresses.
     */
    MainFrame mMainFrame = null;
    /**
     * expandNodeWhenNeed runs only when expandNode is true, and only for nodes that have no
     * children yet; onTreeDataInit runs when it is false; onConfigureMenu runs last on each popup
     * build; onSetTreeViewFrame runs once from main, before data is loaded.
     */
    public interface ViewInterface {
        void expandNodeWhenNeed(DefaultMutableTreeNode node, JTree tree);
        void onTreeDataInit(JTree tree);
        void onConfigureMenu(JTree tree, JPopupMenu menu);
        void onSetTreeViewFrame(final JTreeViewFrame frame);
    }

    /**
     * Also tested with instanceof JRootPathFrameHandler to choose the tooltip tree, the button
     * text, the Linked References item and how Copy Path behaves.
     */
    ViewInterface mViewInterface = null;

    /**
     * expandNode turns on lazy child loading and picks the search label; selectField hides the
     * id-based menu items and makes Copy and Copy Path use the node's own text instead of its user
     * object.
     */
    public JTreeViewFrame(ViewInterface viewInterface, boolean expandNode, MainFrame mainFrame, boolean selectField) throws HeadlessException {
        // Create a JPanel to serve as the content pane for the frame
        JPanel contentPanel = new JPanel(new BorderLayout(3, 3));

        // Set a border on the content pane
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        mMainFrame = mainFrame;
        // Set the content pane for the frame
        setContentPane(contentPanel);

        mSelectField = selectField;
        mViewInterface = viewInterface;

        // Only root-path handlers get the tooltip tree, because its tooltip casts every user
        // object to JRootPathFrameHandler.Node.
        if( mViewInterface instanceof JRootPathFrameHandler) {
            mTree = new JTree() {
                @Override
                public String getToolTipText(MouseEvent e) {
                    // -1 means the pointer is not over a row; returning null shows no tooltip, and
                    // this check also keeps curPath from being null below.
                    if (getRowForLocation(e.getX(), e.getY()) == -1)
                        return null;
                    TreePath curPath = getPathForLocation(e.getX(), e.getY());
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)curPath.getLastPathComponent();
                    // A user object of any other type throws ClassCastException here; a node with
                    // no id set shows no tooltip.
                    HashSet<String> refSets = ((JRootPathFrameHandler.Node)node.getUserObject()).getIdSet();
                    if( refSets == null ) return null;

                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(MainFrame.bEnglish?"Linked References:":"关联引用:");
                    int count = 0;
                    // Copied and sorted so the ids appear in a stable order, not in HashSet
                    // iteration order.
                    ArrayList<String> list = new ArrayList<String>();
                    list.addAll(refSets);
                    Collections.sort(list);
                    for(String item : list) {
                        count++;
                        // With the limit of 5 and 7 ids, ids 1 to 5 are appended, then the sixth
                        // pass appends "..." (with no ";" before it) and stops.
                        if(count > MAX_REFERENCES_TOOLTIP_COUNT) {
                            stringBuilder.append("...");
                            break;
                        }
                        // Keeps only the text after the first "@", so "Foo@1a2b" is shown as
                        // "1a2b".
                        if(item.contains("@")) {
                            item = item.substring(item.indexOf("@")+1);
                        }
                        if(count > 1) stringBuilder.append(";");
                        stringBuilder.append(item);
                    }
                    return stringBuilder.toString();
                }
            };
            // A JTree shows no tooltips unless it is registered with the shared manager.
            ToolTipManager.sharedInstance().registerComponent(mTree);
            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Unregistering on both closing and closed lets the shared manager drop this
                    // tree whichever event arrives.
                    ToolTipManager.sharedInstance().unregisterComponent(mTree);
                    super.windowClosing(e);
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    ToolTipManager.sharedInstance().unregisterComponent(mTree);
                    super.windowClosed(e);
                }
            });
        } else {
            mTree = new JTree();
        }

        // 10 px of empty space below the last row inside the scroll pane.
        mTree.setBorder(new EmptyBorder(0, 0, 10, 0));
        mTreePane = new JScrollPane(mTree);

        // 添加树展开事件监听器
        mTree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                TreePath treePath = event.getPath();
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();

                // 本次展开,需要子节点的处理
                if(expandNode) {
                    // 如果节点不允许有子节点,直接退出
                    if (node.getChildCount() > 0 || !node.getAllowsChildren())
                        return;

                    // 获取子节点,并加入新树
                    mViewInterface.expandNodeWhenNeed(node, mTree);
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                // 处理节点折叠事件
                TreePath treePath = event.getPath();
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();

                // 本次展开,需要子节点的处理
                if(expandNode) {
                    // 如果节点不允许有子节点,直接退出
                    if (node.getChildCount() > 0 || !node.getAllowsChildren())
                        return;

                    // 获取子节点,并加入新树
                    mViewInterface.expandNodeWhenNeed(node, mTree);
                    mTree.expandPath(treePath);
                }
            }
        });

        // 添加鼠标监听器
        mTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Right click opens the tree menu; a left click only matters when auto-highlight
                // is on.
                if(SwingUtilities.isRightMouseButton(e)) {
                    showTreeViewMenu(e);
                } else if(MainFrame.mTreeViewAutoHighlight && SwingUtilities.isLeftMouseButton(e)) {
                    if(e.getClickCount() == 1) {
                        // The 500 ms delay lets a double click cancel the toggle: the second press
                        // has clickCount 2 and stops the pending timer before it fires.
                        runAfterTime(500, new Runnable() {
                            @Override
                            public void run() {
                                toggleHighlightId();
                            }
                        });
                    }
                    else if(e.getClickCount() > 1 &&
                            taskTimer != null) {
                        taskTimer.stop();
                        taskTimer = null;
                    }
                }
                super.mousePressed(e);
            }
        });

        mTree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);

                // F2 toggles the highlight for the lead selected node, like the menu item.
                if (e.getKeyCode() == KeyEvent.VK_F2) {
                    toggleHighlightId();
                }
            }
        });

        // 设置自定义渲染器
        mTreeCellRender = new HighlightTreeCellRenderer();
        mTree.setCellRenderer(mTreeCellRender);

        // 添加搜索节点
        JPanel toolPanel = new JPanel(new BorderLayout(0, 0));
        JLabel labelFilter = null;
        // The label depends on expandNode while the button text below depends on the handler type,
        // so the two can read differently.
        if(expandNode) {
            labelFilter = new JLabel(MainFrame.bEnglish ? "Search Loaded Node：" : "搜索展开过的节点：");
        } else {
            labelFilter = new JLabel(MainFrame.bEnglish ? "Search：" : "搜索：");
        }
        toolPanel.add(labelFilter, BorderLayout.WEST);
        mTextFilter = new JTextField();
        toolPanel.add(mTextFilter, BorderLayout.CENTER);
        JPanel buttonBar = new JPanel(new BorderLayout(5, 0));
        JButton btnFilter = new JButton();
        if( mViewInterface instanceof JRootPathFrameHandler) {
            btnFilter.setText( MainFrame.bEnglish?"Search":"搜索");
        } else {
            btnFilter.setText( MainFrame.bEnglish?"Search Loaded Node":"搜索展开过的节点");
        }
        buttonBar.add(btnFilter, BorderLayout.WEST);
        JButton btnHighlight = new JButton(MainFrame.bEnglish?"Highlight":"高亮");
        buttonBar.add(btnHighlight, BorderLayout.EAST);
        toolPanel.add(buttonBar, BorderLayout.EAST);

        // 搜索视图
        btnFilter.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                filterViewTree(mTextFilter.getText());
            }
        });

        // 高亮
        btnHighlight.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides the result table, then highlights only: the tree gets the raw field text,
                // the table gets the words.
                switchFilter(false);

                // 高亮树
                mTreeCellRender.setHighlightKey( mTextFilter.getText() );

                // 高亮表格
                ArrayList<String> key = new ArrayList<String>(Arrays.asList(mTextFilter.getText().split("\\s")));
                HighlightTableCellRender.highlightTable(mFilterTable, key );
            }
        });

        mTextFilter.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter in the field acts as a click on the Search button.
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    btnFilter.doClick();
                }
                super.keyPressed(e);
            }
        });

        // Starts as an empty one-column table; filterViewTree swaps in a new model for each
        // search.
        mFilterTable = new JTable();
        mFilterTablePane = new JScrollPane(mFilterTable);
        Vector<String> categories = new Vector<String>();
        categories.add( MainFrame.bEnglish?"Search":"搜索");
        Vector<Vector<DefaultMutableTreeNode>> data = new Vector<Vector<DefaultMutableTreeNode>>();
        // Read-only cells make a double click jump to the node instead of starting an edit.
        DefaultTableModel dtm = new DefaultTableModel(data, categories) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        mFilterTable.setModel(dtm);

        mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mTreePane, mFilterTablePane);
        contentPanel.add(mSplitPane, BorderLayout.CENTER);

        // Results start hidden. The divider move waits until after layout, when the split pane has
        // a real height for the 1.0 fraction to apply to.
        mFilterTablePane.setVisible(false);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mSplitPane.setDividerLocation(1.0);
            }
        });

        mFilterTable.addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if( SwingUtilities.isRightMouseButton(e) ) {
                    showTableMenu(e, mFilterTable );
                }
                else if (SwingUtilities.isLeftMouseButton(e)) {
                    // A double left click on a row jumps to its node; right click offers the same
                    // Goto in a menu.
                    if (e.getClickCount() == 2) {
                        tableGotoItem(mFilterTable);
                        e.consume();
                    }
                }
                super.mousePressed(e);
            }
        });

        // The search bar sits above mCustomizePanel, which is public so a handler can add its own
        // controls there.
        JPanel panelBottom = new JPanel(new BorderLayout(0, 5));
        mCustomizePanel = new JPanel(new BorderLayout(0, 0));
        panelBottom.add(toolPanel, BorderLayout.NORTH);
        panelBottom.add(mCustomizePanel, BorderLayout.SOUTH);
        contentPanel.add(panelBottom, BorderLayout.SOUTH);

    }

    /**
     * A blank filter only hides the results. Otherwise the script's "searchTreeNode" gets the
     * current root and the filter, and each returned node becomes one table row; with no script
     * handler the table is shown empty.
     */
    void filterViewTree(String filter) {
        if( filter.trim().isEmpty() ) {
            switchFilter(false);
            return;
        }

        Vector<Vector<DefaultMutableTreeNode>> matchedNode = new Vector<Vector<DefaultMutableTreeNode>>();

        if(MainPanel.mScriptHandler != null) {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)mTree.getModel().getRoot();
            // The script must return a list, possibly empty, of DefaultMutableTreeNode objects
            // from this tree, since each row is later resolved to a path in mTree.
            ArrayList<DefaultMutableTreeNode> nodeList = (ArrayList<DefaultMutableTreeNode>)GroovyHandler.invokeHandler(MainPanel.mScriptHandler, "searchTreeNode",
                    "rootNode", root,
                    "filter", filter);
            for( DefaultMutableTreeNode node : nodeList ) {
                Vector<DefaultMutableTreeNode> line = new Vector<DefaultMutableTreeNode>();
                line.add(node);
                matchedNode.add(line);
            }
        }

        // The highlight keys are set before the model swap; the tree key comes from the text
        // field, which equals filter when the call comes from the button.
        ArrayList<String> key = new ArrayList<String>(Arrays.asList(filter.split("\\s")));
        HighlightTableCellRender.highlightTable(mFilterTable, key );
        mTreeCellRender.setHighlightKey( mTextFilter.getText() );

        Vector<String> categories = new Vector<String>();
        categories.add( MainFrame.bEnglish?"Search":"搜索");
        // Rows hold the node objects themselves, and the table shows their toString text.
        DefaultTableModel dtm = new DefaultTableModel(matchedNode, categories) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        mFilterTable.setModel(dtm);

        switchFilter(true);
    }

    /**
     * The one pending delayed task; it is non-null only while a task waits, which is what lets a
     * double click stop it.
     */
    Timer taskTimer = null;
    /**
     * One-shot Swing timer, so the task runs on the event thread. Scheduling again stops the
     * earlier timer, so only the latest task runs.
     */
    public void runAfterTime(int millis, Runnable task) {
        if(taskTimer != null) {
            taskTimer.stop();
            taskTimer = null;
        }

        taskTimer = new Timer(millis, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                task.run();

                // Cleared after running so a later double click finds nothing to cancel.
                taskTimer = null;
            }
        });
        taskTimer.setRepeats(false);
        taskTimer.start();
    }

    /**
     * Showing puts the divider at the middle, hiding puts it at the bottom. updateUI on the
     * content pane resets its look-and-feel delegate and forces a fresh layout.
     */
    void switchFilter(boolean show) {
        mFilterTablePane.setVisible(show);

        if( show ) {
            mSplitPane.setDividerLocation( 0.5 );
        } else {
            mSplitPane.setDividerLocation( 1.0 );
        }

        ((JPanel)getContentPane()).updateUI();
    }

    /**
     * Offers one Goto item, which acts on the table's current selection.
     */
    void showTableMenu(MouseEvent e, JTable table ) {
        JPopupMenu popupMenu = new JPopupMenu();

        // 跳到
        JMenuItem item = new JMenuItem( MainFrame.bEnglish?"Goto":"跳到");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tableGotoItem(table);
            }
        });
        popupMenu.add(item);

        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * With no selected row this does nothing. The view row is converted to a model row so the
     * right node is read even if the view order differs; column 0 holds the node itself.
     */
    void tableGotoItem(JTable table) {
        int sel = table.getSelectedRow();
        if(sel < 0) return;
        sel = table.convertRowIndexToModel(sel);
        DefaultTableModel tb = (DefaultTableModel)table.getModel();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tb.getValueAt(sel, 0);
        final TreePath treePath = locateCurrentNode(node);
        mTree.setSelectionPath(treePath);
        mTree.scrollPathToVisible(treePath);
    }

    /**
     * Walks up to the root by recursion and builds the path root first, expanding each ancestor
     * path on the way back. For root→A→B it returns [root], expands it, returns [root,A], expands
     * that, then returns [root,A,B]. Each ancestor already has children, so these expansions never
     * start lazy loading.
     */
    public TreePath locateCurrentNode(DefaultMutableTreeNode node) {
        // 获取当前节点的父节点
        DefaultMutableTreeNode pnode = (DefaultMutableTreeNode) node.getParent();

        // 如果父节点为空，说明当前节点是根节点
        if (pnode == null) {
            // 返回根节点的TreePath
            return new TreePath(node);
        } else {
            // 递归获取父节点的TreePath
            TreePath parentPath = locateCurrentNode(pnode);
            mTree.expandPath(parentPath);

            // 返回当前节点的TreePath
            return parentPath.pathByAddingChild(node);
        }
    }

    /**
     * Built fresh on each right click and acts on the existing selection. Id-based items appear
     * only when mSelectField is false; Copy, Copy Path and Toggle Highlight always appear, and the
     * interface appends its items last.
     */
    void showTreeViewMenu(MouseEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();

        if(!mSelectField) {
            // 查看实例
            JMenuItem item = new JMenuItem(MainFrame.bEnglish?"View Instances":"查看实例");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if( mTree.getSelectionPaths() == null ) return;
                    for( TreePath treePath : mTree.getSelectionPaths() ) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                        // The id is the text after the first "=", cut before the first "(", so
                        // "name=ID(extra)" gives "ID"; the same rule is repeated in the next three
                        // items.
                        String strId = node.getUserObject().toString();
                        if( strId.contains("=") ) {
                            strId = strId.substring(strId.indexOf("=")+1);
                        }
                        if( strId.contains("(") ) {
                            strId = strId.substring(0, strId.indexOf("("));
                        }

                        // Opens one instance window per selected node.
                        JVariableFrame.main( strId, mMainFrame, false );
                    }
                }
            });
            popupMenu.add(item);

            // Root路径
            item = new JMenuItem(MainFrame.bEnglish?"Root Paths":"Root路径");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ArrayList<String> idList = new ArrayList<String>();
                    if( mTree.getSelectionPaths() == null ) return;
                    for( TreePath treePath : mTree.getSelectionPaths() ) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                        String strId = node.getUserObject().toString();
                        if( strId.contains("=") ) {
                            strId = strId.substring(strId.indexOf("=")+1);
                        }
                        if( strId.contains("(") ) {
                            strId = strId.substring(0, strId.indexOf("("));
                        }

                        idList.add(strId);
                    }

                    // All selected ids go to a single root-path window.
                    JRootPathFrame.main( idList, mMainFrame );
                }
            });
            popupMenu.add(item);

            // 查看引用
            item = new JMenuItem(MainFrame.bEnglish?"View References":"查看引用");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ArrayList<String> idList = new ArrayList<String>();
                    if( mTree.getSelectionPaths() == null ) return;
                    for( TreePath treePath : mTree.getSelectionPaths() ) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                        String strId = node.getUserObject().toString();
                        if( strId.contains("=") ) {
                            strId = strId.substring(strId.indexOf("=")+1);
                        }
                        if( strId.contains("(") ) {
                            strId = strId.substring(0, strId.indexOf("("));
                        }

                        idList.add(strId);
                    }

                    JReferenceFrame.main( idList, mMainFrame );
                }
            });
            popupMenu.add(item);

            // 通过Root引用 - To Root
            item = new JMenuItem( MainFrame.bEnglish?"View References to Root":"查看达到Root的引用");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Uses only the lead selection. The set of objects returned by the
                    // "allObjectsToRoot" request limits what the reference window shows for this
                    // one id.
                    TreePath treePath = mTree.getLeadSelectionPath();
                    if( treePath == null ) return;
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                    String strId = node.getUserObject().toString();

                    if( strId.contains("=") ) {
                        strId = strId.substring(strId.indexOf("=")+1);
                    }
                    if( strId.contains("(") ) {
                        strId = strId.substring(0, strId.indexOf("("));
                    }

                    HashMap<String, Object> paras = new HashMap<String, Object>();
                    paras.put("instance", strId);
                    HashSet<String> objLimitedSet = (HashSet<String>)mMainFrame.syncIpc(mMainFrame.mClientId, "allObjectsToRoot", paras, -1L);

                    ArrayList<String> idList = new ArrayList<String>();
                    idList.add(strId);
                    JReferenceFrame.main( idList, objLimitedSet, mMainFrame );
                }
            });
            popupMenu.add(item);

            popupMenu.addSeparator();

            // 查看值
            item = new JMenuItem( MainFrame.bEnglish?"View":"查看");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TreePath treePath = mTree.getSelectionPath();
                    if( treePath == null ) return;
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                    // Array nodes pass their value array; any other node passes its text.
                    if( node instanceof JVariableFrame.ValueArrayNode ) {
                        InstanceValueFrame.main( mMainFrame, ((JVariableFrame.ValueArrayNode)node).getValueArray( ((JVariableFrame.ValueArrayNode)node).mData ) );
                    }
                    else {
                        InstanceValueFrame.main( mMainFrame, node.getUserObject().toString() );
                    }
                }
            });
            popupMenu.add(item);

            if( mViewInterface instanceof JRootPathFrameHandler) {
                // 关联引用
                item = new JMenuItem(MainFrame.bEnglish?"Linked References":"关联引用");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Merges the id sets of all selected nodes into one sorted list. The title
                        // is the first node's text, plus "..." when more than one node is
                        // selected, and lines read "1:id", "2:id" and so on.
                        HashSet<String> referenceSet = new HashSet<String>();
                        String title = null;
                        if( mTree.getSelectionPaths() == null ) return;
                        for( TreePath treePath : mTree.getSelectionPaths() ) {
                            DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                            HashSet<String> refSets = ((JRootPathFrameHandler.Node)node.getUserObject()).getIdSet();
                            if( refSets != null )
                                referenceSet.addAll(refSets);
                            if(title == null) {
                                title = node.getUserObject().toString();
                            }
                        }

                        if(mTree.getSelectionPaths().length > 1) title += "...";

                        StringBuilder stringBuilder = new StringBuilder();
                        ArrayList<String> list = new ArrayList<String>();
                        list.addAll(referenceSet);
                        Collections.sort(list);
                        for(int i = 0; i < list.size(); i++) {
                            if(stringBuilder.length() > 0) stringBuilder.append("\n");
                            stringBuilder.append(String.valueOf(i+1) + ":" + list.get(i));
                        }

                        ReferencesListFrame.main( mMainFrame, title, stringBuilder.toString() );
                    }
                });
                popupMenu.add(item);
            }
        }

        popupMenu.addSeparator();

        // 复制
        JMenuItem item = new JMenuItem( MainFrame.bEnglish?"Copy":"复制");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                StringBuilder stringBuilder = new StringBuilder();
                if( mTree.getSelectionPaths() == null ) return;
                for( TreePath treePath : mTree.getSelectionPaths() ) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                    String strText = null;
                    // In select-field mode the node's own text is copied, otherwise its user
                    // object's text; anything from REF_COUNT_TAG onward is dropped, and lines are
                    // joined by newlines.
                    if(mSelectField) strText = node.toString();
                    else strText = node.getUserObject().toString();
                    if(strText.contains(JRootPathFrameHandler.REF_COUNT_TAG)) {
                        strText = strText.substring(0, strText.indexOf(JRootPathFrameHandler.REF_COUNT_TAG));
                    }
                    if(stringBuilder.length() > 0) stringBuilder.append("\n");
                    stringBuilder.append(strText);
                }
                mMainFrame.copy2Clipboard(stringBuilder.toString());
            }
        });
        popupMenu.add(item);

        // 复制地址
        if(!mSelectField) {
            item = new JMenuItem(MainFrame.bEnglish ? "Copy Address" : "复制地址");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    StringBuilder stringBuilder = new StringBuilder();
                    if (mTree.getSelectionPaths() == null) return;
                    for (TreePath treePath : mTree.getSelectionPaths()) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
                        String strId = node.getUserObject().toString();
                        if (stringBuilder.length() > 0) stringBuilder.append("\n");
                        stringBuilder.append(strId);
                    }

                    // All selected texts are joined by newlines and converted to addresses in one
                    // call.
                    mMainFrame.copy2Clipboard(mMainFrame.getIdAddress(stringBuilder.toString()));
                }
            });
            popupMenu.add(item);
        }

        // 复制类名-路径+名称
        item = new JMenuItem( MainFrame.bEnglish?"Copy Path":"复制类名");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // For handlers that are not root-path handlers, builds a dotted path by prepending
                // ancestor names until one is empty. Under showVariable's "" root, leaf "b@1" with
                // parent "a=x" gives "a.b". Ancestors always use their user object, even in
                // select-field mode.
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder item = new StringBuilder();
                if( mTree.getSelectionPaths() == null ) return;
                for( TreePath treePath : mTree.getSelectionPaths() ) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                    String strId = null;
                    if(mSelectField) strId = getNodeName(node.toString());
                    else strId = getNodeName(node.getUserObject().toString());
                    if(stringBuilder.length() > 0) stringBuilder.append("\n");
                    if(!(mViewInterface instanceof JRootPathFrameHandler)) {
                        item.setLength(0);
                        item.append(strId);
                        for(node = (DefaultMutableTreeNode)node.getParent(); node != null; node = (DefaultMutableTreeNode)node.getParent()) {
                            strId = getNodeName(node.getUserObject().toString());
                            if(strId == null || strId.isEmpty()) break;
                            item.insert(0, ".");
                            item.insert(0, strId);
                        }
                        stringBuilder.append(item.toString());
                    }
                    else {
                        stringBuilder.append(strId);
                    }
                }
                mMainFrame.copy2Clipboard(stringBuilder.toString());
            }
        });
        popupMenu.add(item);

        // 高亮
        item = new JMenuItem( MainFrame.bEnglish?"Toggle Highlight(F2)":"切换高亮(F2)");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleHighlightId();
            }
        });
        popupMenu.add(item);

        // 自定义配置
        mViewInterface.onConfigureMenu(mTree, popupMenu);

        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Keeps the text before "=", then before "@"; only when REF_COUNT_TAG is present does it also
     * cut before that tag and then before "(". So "count=5" gives "count" and "Foo@12" gives
     * "Foo".
     */
    private String getNodeName(String strId) {
        // 保留对象名称
        if( strId.contains("=") ) {
            strId = strId.substring(0, strId.indexOf("="));
        }
        if(strId.contains("@")) {
            strId = strId.substring(0, strId.indexOf("@"));
        }
        if(strId.contains(JRootPathFrameHandler.REF_COUNT_TAG)) {
            strId = strId.substring(0, strId.indexOf(JRootPathFrameHandler.REF_COUNT_TAG));
            if( strId.contains("(") ) {
                strId = strId.substring(0, strId.indexOf("("));
            }
        }
        return strId;
    }

    /**
     * Builds a fresh model with one child per id under a hidden "" root. asksAllowsChildren is
     * true and new nodes allow children, so each id shows an expand handle before it has children,
     * and expanding it starts lazy loading.
     */
    public void showVariable(ArrayList<String> objectIdList) {
        mRootNode = new DefaultMutableTreeNode( "" );

        for(String objectId : objectIdList) {
            mRootNode.add(new DefaultMutableTreeNode(objectId));
        }

        DefaultTreeModel defaultTreeModel = new DefaultTreeModel(mRootNode, true);
        mTree.setRootVisible( false );
        mTree.setModel(defaultTreeModel);
    }

    /**
     * Does nothing with no lead selection or when the node text has no address. The repaint is
     * queued with invokeLater after the renderer's state changes.
     */
    void toggleHighlightId() {
        TreePath treePath = mTree.getLeadSelectionPath();
        if( treePath != null ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
            String strName = node.toString();
            strName = mMainFrame.getIdAddress(strName);
            if(strName != null) {
                mTreeCellRender.toggleHighlightIdString(strName);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        mTree.updateUI();
                    }
                });
            }
        }
    }

    HighlightTreeCellRenderer mTreeCellRender = null;
    JScrollPane mTreePane = null;
    JTable mFilterTable = null;
    JScrollPane mFilterTablePane = null;
    JSplitPane mSplitPane = null;
    JTextField mTextFilter = null;

    public JPanel mCustomizePanel = null;
    public boolean mSelectField = false;

    /**
     * Most ids listed in the tooltip before it ends with "...".
     */
    static int MAX_REFERENCES_TOOLTIP_COUNT = 5;

    /**
     * objectIdList must hold at least one id, since get(0) builds the title. With base "T" and ids
     * a, b, c the title is "Ta...(3)".
     */
    public static JTreeViewFrame main(ArrayList<String> objectIdList,
                                      boolean selectField,
                                      String title,
                                      MainFrame mainFrame,
                                      final ViewInterface viewInterface,
                                      boolean expandNode) {
        final JTreeViewFrame frame = new JTreeViewFrame( viewInterface, expandNode, mainFrame, selectField );
        if( objectIdList.size() > 1 ) {
            frame.setTitle(title + objectIdList.get(0) + "..." + "(" + String.valueOf(objectIdList.size()) + ")");
        } else {
            frame.setTitle(title + objectIdList.get(0));
        }
        frame.pack();
        // The handler gets the frame after pack but before data load, so it can add controls or
        // keep a reference before onTreeDataInit runs.
        viewInterface.onSetTreeViewFrame(frame);
        // A fixed 700x500 replaces the packed size and is centred on the main window.
        frame.setSize(700, 500);
        frame.setLocationRelativeTo(mainFrame);

        // 展开节点
        if(expandNode) {
            frame.showVariable( objectIdList );
        } else {
            viewInterface.onTreeDataInit(frame.mTree);
        }

        frame.setVisible(true);

        return frame;
    }
}
