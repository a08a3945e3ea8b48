/*
 * Marks table cells yellow when their text contains any of the given keys, ignoring case.
 * highlightTable builds a renderer from the keys and installs it as the table's default for
 * Object, Number and Double columns, then repaints. While drawing, each cell first gets the
 * default look and then the yellow background on a match.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Marks the cells whose text contains any of the keys, ignoring case.
 */
public class HighlightTableCellRender extends DefaultTableCellRenderer {
    static final Color HIGHLIGHT_COLOR = Color.YELLOW;
    private final ArrayList<String> mKeys = new ArrayList<>();

    HighlightTableCellRender(ArrayList<String> keys) {
        for (String key : keys) {
            if (!key.trim().isEmpty()) {
                mKeys.add(key.trim().toLowerCase());
            }
        }
    }

    /**
     * Gives the table a renderer for its keys; an empty list clears the marks.
     */
    public static void highlightTable(JTable table, ArrayList<String> keys) {
        HighlightTableCellRender renderer = new HighlightTableCellRender(keys);
        table.setDefaultRenderer(Object.class, renderer);
        table.setDefaultRenderer(Number.class, renderer);
        table.setDefaultRenderer(Double.class, renderer);
        table.repaint();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // DefaultTableCellRenderer also stores a background set here as its unselected colour, so
        // clearing it keeps an earlier cell's yellow from carrying over to this one.
        setBackground(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        String text = String.valueOf(value).toLowerCase();
        for (String key : mKeys) {
            // Selected cells are never marked, so they keep the selection colour.
            if (!isSelected && text.contains(key)) {
                setBackground(HIGHLIGHT_COLOR);
                break;
            }
        }
        return this;
    }
}
