package com.lanbevan.script.apps.heapAnalyzer.ui.table;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws each node through a JTreeCellPanel, marking the parts of its text that match the filter
 * (its words split on white space, ignoring case, and the filter as a pattern when it is one) and
 * the ids toggled on.
 */
public class HighlightTreeCellRenderer implements TreeCellRenderer {
    private static final String MARK_START = "<span style='background-color:#ffff00'>";
    private final DefaultTreeCellRenderer mIcons = new DefaultTreeCellRenderer();
    private final JTreeCellPanel mPanel = new JTreeCellPanel();
    private final ArrayList<String> mKeys = new ArrayList<>();
    private Pattern mRegex = null;
    private final HashSet<String> mIdStrings = new HashSet<>();

    public void setHighlightKey(String key) {
        mKeys.clear();
        mRegex = null;
        // The class tree hands over the bare pattern of a "regex:" filter, or plain words.
        try {
            mRegex = Pattern.compile(key.trim());
        } catch (PatternSyntaxException e) {
            // Plain words only.
        }
        for (String word : key.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                mKeys.add(word.toLowerCase());
            }
        }
    }

    /** An id such as "0x1a2b" is marked wherever it stands until it is toggled again. */
    public void toggleHighlightIdString(String idString) {
        if (!mIdStrings.remove(idString)) {
            mIdStrings.add(idString);
        }
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        String text = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
        mPanel.setCellTitle("<html>" + markText(text) + "</html>");
        mPanel.setCellIcon(leaf ? mIcons.getLeafIcon() : expanded ? mIcons.getOpenIcon() : mIcons.getClosedIcon());
        mPanel.mTextPane.setBackground(UIManager.getColor(selected ? "Tree.selectionBackground" : "Tree.textBackground"));
        return mPanel;
    }

    /** The text as HTML, its matching parts inside a highlighted span. */
    String markText(String text) {
        boolean[] marked = new boolean[text.length()];
        String lower = text.toLowerCase();
        for (String key : mKeys) {
            markAll(lower, key, marked);
        }
        for (String id : mIdStrings) {
            markAll(text, id, marked);
        }
        if (mRegex != null) {
            Matcher matcher = mRegex.matcher(text);
            while (matcher.find()) {
                for (int i = matcher.start(); i < matcher.end(); i++) {
                    marked[i] = true;
                }
            }
        }
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (marked[i] && (i == 0 || !marked[i - 1])) {
                html.append(MARK_START);
            }
            char c = text.charAt(i);
            html.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
            if (marked[i] && (i == text.length() - 1 || !marked[i + 1])) {
                html.append("</span>");
            }
        }
        return html.toString();
    }

    private static void markAll(String text, String key, boolean[] marked) {
        for (int at = text.indexOf(key); at >= 0; at = text.indexOf(key, at + 1)) {
            for (int i = at; i < at + key.length(); i++) {
                marked[i] = true;
            }
        }
    }
}
