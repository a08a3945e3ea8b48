/*
 * Shows heap instances as a sortable table whose column 0 holds instance ids and whose other
 * columns hold values fetched for them, with a search bar, selection status and a right-click
 * menu. Each constructor turns its input into rows of Vectors and calls showInstanceTableHandler,
 * which builds the ComparableTableModel, the JTable and its listeners. Menu actions read ids from
 * model column 0 after mapping view rows to model rows, then open other frames or query the heap
 * through mMainFrame.syncIpc. addColumn and Remove Columns edit the row vectors in place and then
 * install a new model. saveTable and restoreTable carry the table through the "title", "data" and
 * "columns" map entries.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import com.lanbevan.script.GroovyHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Instance Table Pane
 */
public class JInstanceTablePane extends JTablePane {
    /**
     * Fills the map with a type tag, the title, the model's data vector and its column list, then
     * passes it to the base class; a null map is replaced by a fresh one, which is how the Save
     * Table menu item calls it.
     */
    protected void saveTable(HashMap<String, Object> saveMap) {
        if (saveMap == null)
            saveMap = new HashMap<String, Object>();

        saveMap.put("type", "instanceTable");
        saveMap.put("title", this.mTitle);

        DefaultTableModel model = (DefaultTableModel) this.mTable.getModel();
        saveMap.put("data", model.getDataVector());
        saveMap.put("columns", getColumnList(model));

        super.saveTable(saveMap);
    }

    /**
     * Rebuilds the pane from the "title", "data" and "columns" entries. "type" is not read
     * back here.
     */
    static public JInstanceTablePane restoreTable(MainFrame mainFrame, HashMap<String, Object> saveMap) {
        // Uses the bare constructor so that the title can be set before showInstanceTableHandler
        // builds the table; the casts assume the map holds Vectors of the types written by
        // saveTable.
        JInstanceTablePane ret = new JInstanceTablePane(mainFrame);
        ret.mTitle = (String) saveMap.get("title");

        ret.showInstanceTableHandler((Vector<Vector<Object>>) saveMap.get("data"), (Vector<String>) saveMap.get("columns"));

        return ret;
    }

    public JInstanceTablePane(MainFrame mainFrame) {
        super(mainFrame);
    }

    /**
     * Only the header is decided here: when showToString is set, each row of instanceMap must
     * already hold a second cell with the toString value, because no cells are added.
     */
    public JInstanceTablePane(MainFrame mainFrame, String title, Vector<Vector<Object>> instanceMap, boolean showToString) {
        super(mainFrame);

        this.mTitle = title;
        Vector<String> columns = new Vector<String>();
        if (showToString)
            columns.add("toString");

        showInstanceTableHandler(instanceMap, columns);
    }

    /**
     * Pivots per-column maps into rows: each instance gets its id, then one cell per map in
     * valueMapList order, with "" where a map has no value for it. For example, instances [a, b]
     * with maps [{a=1}, {b=2}] give rows [a, 1, ""] and [b, "", 2]; valueColumnNames should name
     * one column per map.
     */
    public JInstanceTablePane(MainFrame mainFrame, String title, Vector<String> instanceList,
                              ArrayList<HashMap<String, Object>> valueMapList, Vector<String> valueColumnNames) {
        super(mainFrame);

        Vector<Vector<Object>> instanceMap = new Vector<Vector<Object>>();
        this.mTitle = title;


        for (String instance : instanceList) {
            Vector<Object> item = new Vector<Object>();
            item.add(instance);

            for (HashMap<String, Object> valueMap : valueMapList) {
                if (valueMap.get(instance) == null)
                    item.add("");
                else
                    item.add(valueMap.get(instance));
            }
            instanceMap.add(item);
        }

        showInstanceTableHandler(instanceMap, valueColumnNames);
    }

    /**
     * The instance header is always put first, so valueColumnNames names only the value columns.
     * Auto row sorting is switched on, which is why every menu action converts view rows to model
     * rows before it reads ids.
     */
    void showInstanceTableHandler(Vector<Vector<Object>> instanceMap, Vector<String> valueColumnNames) {
        Vector<String> columns = new Vector<String>();
        columns.add(MainFrame.bEnglish ? "instance" : "实例");
        for (String columnName : valueColumnNames) {
            columns.add(columnName);
        }

        DefaultTableModel dtm = new ComparableTableModel(instanceMap, columns);
        this.mTable = new JTable(dtm) ;
        // Row height follows the preferred height of a one-space label, so rows fit the current
        // font.
        this.mTable.setRowHeight((int)new JLabel(" ").getPreferredSize().getHeight());
        this.mTable.setAutoCreateRowSorter(true);
        JScrollPane pane = new JScrollPane(this.mTable);
        this.add(pane, BorderLayout.CENTER);

        // The search form reports through action commands: the event source's toString is the
        // search text, "Previous" and "Next" set the direction, and "close" clears highlighting by
        // passing an empty list.
        SearchForm searchForm = new SearchForm(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getActionCommand().equals("Previous")) {
                    searchTable(mTable, e.getSource().toString(), false);
                } else if (e.getActionCommand().equals("Next")) {
                    searchTable(mTable, e.getSource().toString(), true);
                } else if (e.getActionCommand().equals("close")) {
                    HighlightTableCellRender.highlightTable(mTable, new ArrayList<>());
                }
            }
        });
        this.add(searchForm.contentPanel, BorderLayout.SOUTH);

        this.mTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The popup appears only for the right button and only while the main panel has
                // controls enabled.
                if (SwingUtilities.isRightMouseButton(e) && mMainFrame.mainPanel.mControlEnable) {
                    showInstanceTableMenu(mTable, e);
                }
                super.mousePressed(e);
            }
        });

        this.mTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The status uses getSelectedRow, the lowest selected view index or -1 when
                // nothing is selected; selecting view rows 4 to 6 of 50 shows "Select:4(3)/50".
                if (!mMainFrame.mainPanel.mControlEnable)
                    return;
                int rowIndex = mTable.getSelectedRow();
                if (mTable.getSelectedRowCount() > 1) {
                    mMainFrame.mainPanel.showStatusText("Select:" + String.valueOf(rowIndex) + "(" + String.valueOf(mTable.getSelectedRowCount()) + ")/" + String.valueOf(mTable.getRowCount()));
                } else {
                    mMainFrame.mainPanel.showStatusText("Select:" + String.valueOf(rowIndex) + "/" + String.valueOf(mTable.getRowCount()));
                }
            }
        });

        this.mTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);

                // The F key opens the search form whatever modifier keys are held, because no
                // modifier is checked.
                if (e.getKeyCode() == KeyEvent.VK_F) {
                    searchForm.showSearch();
                }
            }
        });

        // Widths are set later on the event thread so that the table has been laid out and
        // getWidth is meaningful. Column 0 gets ID_COLUMN_WIDTH and the value columns split the
        // rest evenly: if the width is 1000, ID_COLUMN_WIDTH is 200 and there are 4 value columns,
        // each gets 200. With no value columns the loop does not run, so nothing is divided by
        // zero.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
                mTable.getColumnModel().getColumn(0).setPreferredWidth(ID_COLUMN_WIDTH);
                for (int i = 1; i <= valueColumnNames.size(); i++) {
                    mTable.getColumnModel().getColumn(i).setPreferredWidth((mTable.getWidth() - ID_COLUMN_WIDTH) / valueColumnNames.size());
                }
            }
        });
    }

    // callback menu setup.
    ActionListener mMenuSetup = null;
    /**
     * Builds a new popup on every right-click, so each item's listener closes over the current
     * table and selection. Before the menu is shown, mMenuSetup can add items; it receives the
     * popup as the event source with the command "setup_menu".
     */
    public void showInstanceTableMenu(JTable table, MouseEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem item = new JMenuItem(MainFrame.bEnglish ? "View Instance" : "查看实例");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Gathers the ids of all selected rows, using toString on the column 0 cell, and
                // passes them to the variable frame.
                ArrayList<String> idList = new ArrayList<String>();
                for (int sel : table.getSelectedRows()) {
                    // The row sorter reorders the view, so without this conversion a sorted table
                    // would yield the wrong instance.
                    sel = table.convertRowIndexToModel(sel);

                    DefaultTableModel tb = (DefaultTableModel) table.getModel();
                    idList.add(tb.getValueAt(sel, 0).toString());
                }
                // call show variable frame
                JVariableFrame.main(idList, mMainFrame, false);
            }
        });
        popupMenu.add(item);
        item = new JMenuItem(MainFrame.bEnglish ? "Root Paths" : "Root路径");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ArrayList<String> idList = new ArrayList<String>();
                for (int sel : table.getSelectedRows()) {
                    sel = table.convertRowIndexToModel(sel);

                    DefaultTableModel tb = (DefaultTableModel) table.getModel();
                    // This item and the two that follow cast column 0 to String, so these actions
                    // need id cells that are Strings.
                    String strId = (String) tb.getValueAt(sel, 0);
                    idList.add(strId);
                }
                // call show root path frame
                JRootPathFrame.main(idList, mMainFrame);
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish ? "View References" : "查看引用");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ArrayList<String> idList = new ArrayList<String>();
                for (int sel : table.getSelectedRows()) {
                    sel = table.convertRowIndexToModel(sel);

                    DefaultTableModel tb = (DefaultTableModel) table.getModel();
                    idList.add((String)tb.getValueAt(sel, 0));
                }
                // call show reference frame
                JReferenceFrame.main(idList, mMainFrame);
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish ? "View References to Root" : "查看达到Root的引用");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ArrayList<String> idList = new ArrayList<String>();

                // Only the first selected row is used, and nothing happens when no row is
                // selected. The "allObjectsToRoot" query returns the set of objects that limits
                // what the reference frame shows.
                int sel = table.getSelectedRow();
                if (sel < 0)
                    return;
                sel = table.convertRowIndexToModel(sel);
                DefaultTableModel tb = (DefaultTableModel) table.getModel();
                String strId = (String) tb.getValueAt(sel, 0);
                idList.add(strId);

                HashMap<String, Object> paras = new HashMap<String, Object>();
                paras.put("instance", strId);
                HashSet<String> objLimitedSet = (HashSet<String>) mMainFrame.syncIpc(mMainFrame.mClientId, "allObjectsToRoot", paras, -1);
                // call show reference frame
                JReferenceFrame.main(idList, objLimitedSet, mMainFrame);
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
                // Joins the selected ids with newlines, in ascending view order, with no trailing
                // newline.
                StringBuilder stringBuilder = new StringBuilder();
                for (int sel : table.getSelectedRows()) {
                    sel = table.convertRowIndexToModel(sel);

                    DefaultTableModel tb = (DefaultTableModel) table.getModel();

                    String strId = (String) tb.getValueAt(sel, 0);
                    if (stringBuilder.length() > 0)
                        stringBuilder.append("\n");

                    stringBuilder.append(strId);
                }
                mMainFrame.copy2Clipboard(stringBuilder.toString());
            }
        });
        popupMenu.add(item);

        popupMenu.addSeparator();

        item = new JMenuItem(MainFrame.bEnglish ? "Select&Add Field Columns" : "选择添加字段列");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The id in model row 0 serves as the sample instance for the field chooser, so an
                // empty table has nothing to choose from and returns.
                if (table.getRowCount() <= 0)
                    return;

                DefaultTableModel tb = (DefaultTableModel) table.getModel();
                String strId = (String) tb.getValueAt(0, 0);

                JVariableFrame.selectField(strId, mMainFrame, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // "inputPath" falls back to the typed-path dialog. For "selectPath" the
                        // event source is the chosen path list, and each path becomes a column on
                        // the task executor before the table is repainted on the event thread.
                        if (e.getActionCommand().equals("inputPath")) {
                            inputFieldColumn(table);
                        } else if (e.getActionCommand().equals("selectPath")) {
                            ArrayList<String> selectList = (ArrayList<String>)e.getSource();

                            MainFrame.mTaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    for (String variablePath : selectList) {
                                        addColumn(table, variablePath);
                                    }
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            table.updateUI();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
        popupMenu.add(item);

        JMenu columnMenu = new JMenu(MainFrame.bEnglish ? "Columns" : "字段列");

        item = new JMenuItem(MainFrame.bEnglish ? "Add Column" : "添加字段列");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                inputFieldColumn(table);
            }
        });
        columnMenu.add(item);

        columnMenu.addSeparator();

        item = new JMenuItem(MainFrame.bEnglish ? "Add toString" : "添加toString列");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // ":toString", ":size" and ":retainedSize" are special paths passed to addColumn
                // like field paths. The ":retainedSize" prefix also makes addColumn store the
                // values as Long.
                final String variablePathPara = ":toString";

                MainFrame.mTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        addColumn(table, variablePathPara);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                table.updateUI();
                            }
                        });
                    }
                });
            }
        });
        columnMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish ? "Add Size" : "添加大小列");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                final String variablePathPara = ":size";

                MainFrame.mTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        addColumn(table, variablePathPara);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                table.updateUI();
                            }
                        });
                    }
                });
            }
        });
        columnMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish ? "Add Retained Size" : "添加包含大小列");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                final String variablePathPara = ":retainedSize";

                MainFrame.mTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        addColumn(table, variablePathPara);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                table.updateUI();
                            }
                        });
                    }
                });
            }
        });
        columnMenu.add(item);

        popupMenu.add(columnMenu);

        item = new JMenuItem(MainFrame.bEnglish ? "Remove Columns" : "移除字段列");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Offers the columns after column 0 as "index:name" labels, so the instance column
                // can never be removed. With no such columns the action returns.
                DefaultTableModel tm = (DefaultTableModel) table.getModel();
                Vector<Vector<Object>> datas = tm.getDataVector();

                ArrayList<String> columns = new ArrayList<String>();

                for (int i =1; i<tm.getColumnCount();i++) {
                    columns.add(String.valueOf(i) + ":" + tm.getColumnName(i));
                }

                if (columns.size() < 1)
                    return;

                ArrayList<Integer> removedColumnIndexs = new ArrayList<Integer>();
                // With a script handler the user picks columns through "selectColumn"; without
                // one, column 1 alone is removed.
                if (mScriptHandler != null) {
                    ArrayList<String> removedColumns = (ArrayList<String>)GroovyHandler.invokeHandler(mScriptHandler, "selectColumn",
                            "columns", columns);

                    for (String column : removedColumns) {
                        // The index is the text before the first colon, so names that themselves
                        // contain colons still parse: "2::retainedSize" gives 2.
                        column = column.substring(0, column.indexOf(":"));
                        removedColumnIndexs.add(Integer.valueOf(column));
                    }
                }
                else {
                    removedColumnIndexs.add(1);
                }

                if (removedColumnIndexs.size() > 0) {
                    // Sort descending so earlier removals don't shift later indexes
                    removedColumnIndexs.sort(new Comparator<Integer>() {
                        @Override
                        public int compare(Integer o1, Integer o2) {
                            return o2 - o1;
                        }
                    });

                    // The header and every row drop the same indexes before a new model is built
                    // from them, so row cells and header names stay aligned.
                    Vector<String> columnList = new Vector<String>();
                    for (int i = 0; i < tm.getColumnCount(); i++) {
                        columnList.add(tm.getColumnName(i));
                    }

                    for(int check : removedColumnIndexs) {
                        // check is an int, so Vector.remove(int) is chosen and removes by position
                        // rather than by value.
                        columnList.remove(check);
                    }

                    for (Vector<Object> dataItem : datas) {
                        for(int check : removedColumnIndexs) {
                            dataItem.remove(check);
                        }
                    }

                    // Re-enabling auto sorting after setModel gives the new column set a fresh
                    // sorter.
                    DefaultTableModel dtm = new ComparableTableModel(datas, columnList);
                    table.setModel(dtm);
                    table.setAutoCreateRowSorter(true);
                    table.updateUI();
                }
            }
        });
        popupMenu.add(item);

        popupMenu.addSeparator();
        item = new JMenuItem(MainFrame.bEnglish ? "Remove Selected Rows" : "移除选择的行");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Selected view rows are mapped to model rows, sorted ascending, and removed from
                // the highest down, so each removal leaves the lower indexes valid: model rows [2,
                // 5] remove 5 and then 2.
                ArrayList<String> idList = new ArrayList<String>();
                DefaultTableModel tb = (DefaultTableModel) table.getModel();
                ArrayList<Integer> removeIndexs = new ArrayList<Integer>();
                for (int sel : table.getSelectedRows()) {
                    removeIndexs.add(table.convertRowIndexToModel(sel));
                }

                Collections.sort(removeIndexs);
                for(int index = removeIndexs.size()-1; index>=0;index--) {
                    tb.removeRow(removeIndexs.get(index));
                }
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish ? "Clean Instances without Root Paths" : "清除没有Root路径的实例");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The root-path query runs on the task executor while the table is disabled, and
                // it is sent all ids in the model, not only the selected ones. Rows are scanned
                // from the end, so removeIndex is already descending. For rows 0 to 4 where rows 1
                // and 3 have no root path it is [3, 1], and the later removals on the event thread
                // do not shift one another.
                MainFrame.mTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        table.setEnabled(false);

                        DefaultTableModel tb = (DefaultTableModel) table.getModel();
                        Vector<String> idList = new Vector<String>();
                        Vector<Vector<Object>> data = tb.getDataVector();
                        for (Vector<Object> line : data) {
                            idList.add(line.get(0).toString());
                        }

                        HashMap<String, Object> paras = new HashMap<String, Object>();
                        paras.put("instance", idList);
                        paras.put("includeWeak", MainFrame.mRootPathWithWeakReference);
                        HashMap<String, Boolean> hasRootPathMap = (HashMap<String, Boolean>)
                                mMainFrame.syncIpc(mMainFrame.mClientId, "hasRootPath", paras, -1);

                        Vector<Integer> removeIndex = new Vector<Integer>();
                        for (int index = data.size()-1; index >= 0; index--) {
                            Vector<Object> line = data.get(index);
                            String instance = line.get(0).toString();
                            // An instance missing from the reply counts the same as one reported
                            // false, and its row is removed.
                            if (!(hasRootPathMap.containsKey(instance) && hasRootPathMap.get(instance))) {
                                removeIndex.add(index);
                            }
                        }

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                table.setEnabled(true);
                                for (Integer index : removeIndex) {
                                    tb.removeRow(index);
                                }
                            }
                        });
                    }
                });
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

        if (mMenuSetup != null)
            mMenuSetup.actionPerformed(new ActionEvent(popupMenu, 0, "setup_menu"));

        // Show instance menu
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * A cancelled dialog (null) or a blank entry adds nothing; otherwise the trimmed path is added
     * off the event thread and the table is repainted on it.
     */
    void inputFieldColumn(JTable table) {
        String variablePath = JOptionPane.showInputDialog(mMainFrame, MainFrame.bEnglish ? "Input Field Path:" : "输入字段路径:");
        if (variablePath == null || variablePath.trim().isEmpty())
            return;

        final String variablePathPara = variablePath.trim();

        MainFrame.mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                addColumn(table, variablePathPara);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        table.updateUI();
                    }
                });
            }
        });
    }

    /**
     * Sends every id from column 0 with the path to "variableOfInstances" and appends one cell per
     * row from the returned map, mutating the current row vectors. It then installs a new model
     * whose header has the path as its last column. The caller repaints afterwards.
     */
    void addColumn(JTable table, String variablePath) {
        DefaultTableModel tm = (DefaultTableModel) table.getModel();
        Vector<Vector<Object>> datas = tm.getDataVector();
        Vector<String> instances = new Vector<String>();
        for (Vector<Object> dataItem : datas) {
            instances.add(dataItem.get(0).toString());
        }

        Vector<String> columns = new Vector<String>();
        for (int i =0; i<tm.getColumnCount();i++) {
            columns.add(tm.getColumnName(i));
        }

        // Add New Column
        variablePath = variablePath.trim();
        columns.add(variablePath);

        boolean getRetainedSize = false;
        boolean estimatedSize = false;

        // The longer prefix must be tested first, because ":retainedsize:" also starts with
        // ":retainedsize". Matching ignores case, so ":RetainedSize:x" sets both flags, while any
        // other path starting with ":retainedsize" (":retainedSizeFoo" too) sets only
        // getRetainedSize.
        if (variablePath.toLowerCase().startsWith(":retainedsize:")) {
            getRetainedSize = true;
            estimatedSize = true;
        } else if (variablePath.toLowerCase().startsWith(":retainedsize")) {
            getRetainedSize = true;
        }

        HashMap<String, Object> paras = new HashMap<String, Object>();
        paras.put("instances", instances);
        paras.put("variablePath", variablePath);
        HashMap<String, Object> valueMap= (HashMap<String, Object>) mMainFrame.syncIpc(mMainFrame.mClientId, "variableOfInstances", paras, -1);

        // In both retained-size branches the map must hold a value for every instance. In the Long
        // branch the value's text must also parse as a long; estimated values are wrapped in
        // RetainedSizeNode built from the text.
        if (getRetainedSize) {
            for (Vector<Object> dataItem : datas) {
                if (estimatedSize) {
                    dataItem.add(new MainPanel.RetainedSizeNode(valueMap.get(dataItem.get(0)).toString()));
                } else {
                    dataItem.add(Long.valueOf(valueMap.get(dataItem.get(0)).toString()));
                }
            }
        } else {
            for (Vector<Object> dataItem : datas) {
                // Here a missing value leaves a null cell. The lookup key is the column 0 cell
                // itself, while the request used its toString, so both match when ids are Strings.
                dataItem.add(valueMap.get(dataItem.get(0)));
            }
        }

        DefaultTableModel dtm = new ComparableTableModel(datas, columns);
        table.setModel(dtm);
        table.setAutoCreateRowSorter(true);
    }
}
