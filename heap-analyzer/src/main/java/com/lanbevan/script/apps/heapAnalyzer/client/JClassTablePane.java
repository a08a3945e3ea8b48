/*
 * Shows a sortable table with one class per row: column 0 holds the class id and the caller-named
 * value columns follow. A search bar opens on the F key, and a right-click menu lists instances,
 * selects all, copies ids or saves the table. Selection changes report the selected row in the
 * main panel's status text. Both the menu and the status updates act only while the main panel's
 * mControlEnable flag is set. saveTable writes the title, rows and columns into a map under fixed
 * keys, and restoreTable rebuilds the pane from those same keys.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class JClassTablePane extends JTablePane {

    @Override
    protected void saveTable(HashMap<String, Object> saveMap) {
        // The Save Table menu item passes null, so a fresh map is made here before it is filled.
        if (saveMap == null) saveMap = new HashMap<String, Object>();
        saveMap.put("type", "classTable");
        saveMap.put("title", mTitle);
        DefaultTableModel model = (DefaultTableModel)mTable.getModel();
        // The keys written here must match the ones restoreTable reads back.
        saveMap.put("data", model.getDataVector());

        saveMap.put("columns", getColumnList(model));

        super.saveTable(saveMap);
    }

    /**
     * The casts are unchecked, so a map missing a key or holding other types fails here or later
     * in the constructor.
     */
    static public JClassTablePane restoreTable(MainFrame mainFrame, HashMap<String, Object> saveMap) {
        return new JClassTablePane(mainFrame, (String) saveMap.get("title"), (Vector<Vector<Object>>) saveMap.get("data"), (Vector<String>) saveMap.get("columns"));
    }

    /**
     * Each row in classList must hold a String class id in column 0, because the menu actions cast
     * it, followed by one value for each entry in valueColumnNames.
     */
    public JClassTablePane(MainFrame mainFrame, String title, Vector<Vector<Object>> classList, final Vector<String> valueColumnNames) {
        super(mainFrame);

        mTitle = title;
        Vector<String> columns = new Vector<String>();
        columns.add(MainFrame.bEnglish ? "class" : "类");
        for (String columnName : valueColumnNames) {
            columns.add(columnName);
        }
        // ComparableTableModel lets the row sorter compare numeric columns by value.
        DefaultTableModel dtm = new ComparableTableModel(classList, columns);
        mTable = new JTable(dtm);
        // Sets the row height to a label's preferred height so rows fit one line of text in the
        // current font.
        mTable.setRowHeight((int) new JLabel(" ").getPreferredSize().getHeight());
        // With sorting on, view row indices can differ from model indices, so the menu actions
        // convert them before reading the model.
        mTable.setAutoCreateRowSorter(true);

        JScrollPane pane = new JScrollPane(mTable);
        add(pane, BorderLayout.CENTER);

        final SearchForm searchForm =
                new SearchForm(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The event source's string form carries the search text, and the boolean
                        // chooses the search direction.
                        if (e.getActionCommand().equals("Previous")) {
                            searchTable(mTable, e.getSource().toString(), false);
                        } else if (e.getActionCommand().equals("Next")) {
                            searchTable(mTable, e.getSource().toString(), true);
                        } else if (e.getActionCommand().equals("close")) {
                            // Passing an empty list clears any search highlights when the bar is
                            // closed.
                            HighlightTableCellRender.highlightTable(mTable, new ArrayList<>());
                        }
                    }
                });
        add(searchForm.contentPanel, BorderLayout.SOUTH);


        mTable.addMouseListener(
                new MouseAdapter() {
                    // 右键弹出菜单
                    @Override
                    public void mousePressed(MouseEvent e) {
                        if (SwingUtilities.isRightMouseButton(e) && mMainFrame.mainPanel.mControlEnable) {
                            showClassTableMenu(mTable, e);
                        }
                        super.mousePressed(e);
                    }
                });
        mTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                //判断：e.getKeyCode()用户键盘上按下的某一个按键所对应键盘的哪一个键
                if(e.getKeyCode() ==KeyEvent.VK_F) {
                    // Any key event whose code is VK_F opens the search bar; modifiers are not
                    // checked.
                    searchForm.showSearch();
                }
            }
        });

        mTable.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // This is a view index: the lowest selected row, or -1 when nothing is
                    // selected.
                    int rowIndex = mTable.getSelectedRow();
                    if (!mMainFrame.mainPanel.mControlEnable) {
                        return ;
                    }
                    if (mTable.getSelectedRowCount() > 1) {
                        // For example, selecting three rows starting at view row 2 in a ten-row
                        // table shows "Select:2(3)/10".
                        mainFrame.mainPanel.showStatusText("Select:" + String.valueOf(rowIndex) + "(" + String.valueOf(mTable.getSelectedRowCount()) + ")" + "/" + String.valueOf(mTable.getRowCount()));
                    }
                    else {
                        mainFrame.mainPanel.showStatusText("Select:" + String.valueOf(rowIndex) + "/" + String.valueOf(mTable.getRowCount()));
                    }

                }
            }
        );

        // Deferred to the event queue so the widths are set after construction has returned; each
        // value column gets an equal share of the table width left after the class column.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
                mTable.getColumnModel().getColumn(0).setPreferredWidth(ID_COLUMN_WIDTH);
                // Starts at 1 because column 0 is the class column and runs up to the count
                // inclusive, covering every value column.
                for (int i = 1; i <= valueColumnNames.size(); i++) {

                    mTable.getColumnModel().getColumn(i).setPreferredWidth((mTable.getWidth() - ID_COLUMN_WIDTH) / valueColumnNames.size());
                }
            }
        });
    }



    public void showClassTableMenu(final JTable table, MouseEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem item;
        item = new JMenuItem(MainFrame.bEnglish ? "List Instances" : "查看实例列表");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (int sel:table.getSelectedRows()) {
                    // Converts the view index to a model index so the id comes from the right row
                    // after sorting.
                    sel = table.convertRowIndexToModel(sel);

                    DefaultTableModel tb = (DefaultTableModel) table.getModel();
                    String strId = (String) tb.getValueAt(sel, 0);
                    // Opens an instance list for every selected class, one call per row.
                    mMainFrame.mainPanel.viewInstances(strId, false);
                }
            }
        });
        popupMenu.add(item);

        popupMenu.addSeparator();

        item = new JMenuItem(MainFrame.bEnglish ? "Select All" : "选择全部");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                table.selectAll();
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish ? "Copy Instances" : "复制实例");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int sel:table.getSelectedRows()) {
                    sel = table.convertRowIndexToModel(sel);

                    DefaultTableModel tb = (DefaultTableModel) table.getModel();
                    String strId = (String) tb.getValueAt(sel, 0);
                    // Puts a newline between ids only, so the text has no trailing newline, and an
                    // empty selection copies an empty string.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("\n");
                    }
                    stringBuilder.append(strId);
                }
                mMainFrame.copy2Clipboard(stringBuilder.toString());
            }
        });
        popupMenu.add(item);

        popupMenu.addSeparator();

        item = new JMenuItem(MainFrame.bEnglish ? "Save Table" : "保存表格");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveTable(null);
            }
        });
        popupMenu.add(item);

        // The menu appears at the click point, relative to the component that received the click.
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }
}
