package com.lanbevan.script.apps.heapAnalyzer.client;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.lanbevan.script.GroovyHandler;
import com.lanbevan.script.apps.heapAnalyzer.ui.table.HighlightTreeCellRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class MainPanel {
    public JTabbedPane tabbedPane;
    public JPanel contentPanel;

    private JButton osqlBtn;
    public JTextArea textOql;
    private JLabel statusBar;
    public JTextField textFilter;
    private JButton filterBtn;
    private JTree clsTree;
    private JButton menuBtn;
    private JLabel lblName;
    private JSplitPane contentSplitPane;
    private JToolBar toolBar;
    private JButton btnOpen;
    private JButton btnDump;
    private JButton btnShowDumpFolder;
    private JButton btnExit;

    MainFrame mMainFrame = null;
    public static long DEFAULT_TIMEOUT = 10* 1000;

    public boolean mShowPlatformClasses = true;
    public boolean mShowEmptyClasses = true;
    String scriptPath = null;

    DefaultMutableTreeNode mClassTreeRootNode = null;
    DefaultMutableTreeNode mFilteredClassTreeRootNode = null;
    HighlightTreeCellRenderer mTreeCellRender = new HighlightTreeCellRenderer();
    public static ActionListener mScriptHandler=null;
    String mOqlQueryName="OQL";
    HashMap<String, ActionListener> mScriptHandlerMap = new HashMap<>();
    boolean mControlEnable = true;

    public MainPanel(MainFrame mainFrame, ActionListener scriptHandler){
        $$$setupUI$$$();
        mMainFrame = mainFrame;
        mScriptHandler = scriptHandler;

        osqlBtn.setText(MainFrame.bEnglish?"Execute":"执行");
        filterBtn.setText(MainFrame.bEnglish?"Filter":"过滤");

        osqlBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (execScriptHandler()) return;

                mMainFrame.asyncIpc(mMainFrame.mClientId, "exec", MainPanel.this.textOql.getText(), new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        showHtmlPane(mOqlQueryName, e.getSource().toString());
                    }
                });
            }
        });

        menuBtn.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                showOqlMoreMenu(e);
            }
        });

        filterBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String filter = MainPanel.this.textFilter.getText();
                filterClassTree(filter);
            }
        });

        MainFrame.mGlobalFontSize = contentPanel.getFont().getSize();
        clsTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                if (SwingUtilities.isRightMouseButton(e))
                    showClassTreeMenu(e);
                else if (e.getClickCount() == 2)
                    classTreeViewCurrentClass();
            }
        });
        clsTree.setModel(new DefaultTreeModel(null));
        tabbedPane.removeAll();
        clsTree.setCellRenderer(mTreeCellRender);

        tabbedPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                if (SwingUtilities.isRightMouseButton(e)) {
                    showTabMenu(e);
                }
            }
        });

        textFilter.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    filterBtn.doClick();
            }
        });

        updateOqlName("OQL");
        textOql.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_ENTER)
                    osqlBtn.doClick();
            }
        });

        lblName.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                String name = JOptionPane.showInputDialog(getWindowParent(contentPanel),
                        MainFrame.bEnglish?"Name:":"名称:", MainPanel.this.mOqlQueryName);
                if (name != null)
                    updateOqlName(name);
            }
        });

        btnOpen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMainFrame.onOpenMenu();
            }
        });
        btnOpen.setToolTipText(MainFrame.bEnglish?"Open HProf File":"打开HProf文件");
        btnDump.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMainFrame.onDumpMenu();
            }
        });
        btnDump.setToolTipText(MainFrame.bEnglish?"Dump Android Heap":"抓取Android内存");
        btnShowDumpFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GroovyHandler.invokeHandler(mScriptHandler, "openDumpFolder");
            }
        });
        btnShowDumpFolder.setToolTipText(MainFrame.bEnglish?"Open Folder of Android Heap Dump":"打开Andoird Dump目录");
        btnExit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMainFrame.dispose();
            }
        });
        btnExit.setToolTipText(MainFrame.bEnglish?"Exit":"退出");
    }

    public void updateOQLPanel() {
        Timer timer = new Timer(300, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                MainPanel.this.contentSplitPane.setDividerLocation(screenSize.height - 270);
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    public static Window getWindowParent(Component component) {
        //  Find the parent component
        Container parent = component.getParent();
        if (parent == null) {
            return null;
        }
        while (!(parent instanceof JFrame) && !(parent instanceof JDialog)) {
            parent = parent.getParent();
            if (parent == null)
                break;
        }
        return (Window)parent;
    }

    void updateOqlName(String OqlName)
    {
        mOqlQueryName = OqlName;
        lblName.setText((MainFrame.bEnglish?"Name:":"名称:") + mOqlQueryName);
    }

    public void showStatusText(String text)
    {
        if (text.isEmpty())
            text = " ";
        statusBar.setText(text);
    }

    public boolean execScriptHandler() {
        String cmd = textOql.getText().trim();
        String command = "";

        if (cmd.startsWith("!")) {
            ArrayList<HashMap<String, String>> paras = new ArrayList<>();
            for(String item : cmd.split("\n")) {
                item = item.trim();
                if (item.startsWith("#"))
                    command = item.substring(1);
                else if (item.startsWith("!"))
                    command = item.substring(1);
                else if (item.contains(":")) {
                    HashMap<String, String> paraItem = new HashMap<>();
                    paraItem.put(item.substring(0, item.indexOf(":")), item.substring(item.indexOf(":") + 1));
                    paras.add(paraItem);
                } else {
                    HashMap<String, String> paraItem = new HashMap<>();
                    paraItem.put("", item);
                    paras.add(paraItem);
                }
            }

            if (mScriptHandlerMap.containsKey(command)) {
                mScriptHandlerMap.get(command).actionPerformed(new ActionEvent(paras, 0, command));
                return true;
            }
        }
        return false;
    }

    public void setupScriptHandler(String command, ActionListener actionListener) {
        if (actionListener == null)
            mScriptHandlerMap.remove(command);
        else
            mScriptHandlerMap.put(command, actionListener);
    }

    static class RetainedSizeNode implements Comparable, Serializable {
        long size;
        boolean bEstimated = false;
        public RetainedSizeNode(long size, boolean bEstimated) {
            this.size = size;
            this.bEstimated = bEstimated;
        }

        public RetainedSizeNode(String value) {
            if (value.startsWith(">=")) {
                value = value.substring(">=".length());
                bEstimated = true;
            }
            size = Long.valueOf(value);
        }

        @Override
        public int compareTo(Object o) {
            if (size == ((RetainedSizeNode)o).size)
                return 0;
            else
                return size > ((RetainedSizeNode)o).size ? 1 : -1;
        }

        @Override
        public String toString() {
            if (bEstimated)
            	return ">=" + String.valueOf(size);
            else
            	return String.valueOf(size);
        }
    }

    public void enableControl(boolean bEnable) {
        mControlEnable = bEnable;
        osqlBtn.setEnabled(bEnable);
        filterBtn.setEnabled(bEnable);
        mMainFrame.mOpenMenu.setEnabled(bEnable);
        if (mMainFrame.mHeapDumpMenu != null)
            mMainFrame.mHeapDumpMenu.setEnabled(bEnable);

        btnDump.setEnabled(bEnable);
        btnOpen.setEnabled(bEnable);
        clsTree.setEnabled(bEnable);
    }

    public JTable showInstanceTable(String title, Vector<Vector<Object>> instanceMap, boolean showToString) {
        JInstanceTablePane tablePane = new JInstanceTablePane(mMainFrame, title, instanceMap, showToString);
        tabbedPane.addTab(title, tablePane);
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount() -1);
        return tablePane.mTable;
    }

    public JTable showInstanceTable(String title, Vector<String> instanceList, ArrayList<HashMap<String, Object>> valueMapList, Vector<String> valueColumnNames) {
        JInstanceTablePane tablePane = new JInstanceTablePane(mMainFrame, title, instanceList, valueMapList, valueColumnNames);
        tabbedPane.addTab(title, tablePane);
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount() -1);
        return tablePane.mTable;
    }

    public JTable showClassTable(String title, Vector<Vector<Object>> classList, Vector<String> valueColumnNames) {
        JClassTablePane tablePane = new JClassTablePane(mMainFrame, title, classList, valueColumnNames);
        tabbedPane.addTab(title, tablePane);
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount() -1);
        return tablePane.mTable;
    }

    // load all classes into the class tree
    public void loadClasses() {
        MainFrame.mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Boolean> para = new HashMap<>();
                para.put("platform", mShowPlatformClasses);
                para.put("emptyClass", mShowEmptyClasses);
                Object ret = mMainFrame.syncIpc(mMainFrame.mClientId, "allClass", para, -1);

                if (ret == null)
                    return;

                // Filled here and handed to the filter on the event thread only when complete.
                final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");
                for (String path : (Vector<String>)ret) {
                    showClassTreePath(rootNode, path);
                }

                final DefaultTreeModel defaultTreeModel = new DefaultTreeModel(rootNode);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        mClassTreeRootNode = rootNode;
                        clsTree.setModel(defaultTreeModel);
                        clsTree.setRootVisible(false);
                    }
                });
            }
        });
    }

    Pattern regexArray = Pattern.compile("(\\[+)L([^;]*);(.*)", Pattern.UNICODE_CASE
            | Pattern.CASE_INSENSITIVE
            | Pattern.MULTILINE);

    void showClassTreePath(DefaultMutableTreeNode rootNode, String path) {
        if (path.startsWith("[")) {
            try {
                Matcher regexMatcher = regexArray.matcher(path);
                if (regexMatcher.find()) {
                    String arrayPre = regexMatcher.group(1);
                    String className = regexMatcher.group(2);
                    String addInfo = regexMatcher.group(3);
                    path = className + arrayPre + arrayPre.replace("[", "]") + addInfo;
                }
            } catch (PatternSyntaxException ex) {
                // Syntax error in the regular expression
            }
        }

        String[] items = path.split("\\.");
        LinkedList<String> itemList = new LinkedList<>(Arrays.asList(items));
        addTreeNode(rootNode, itemList);
    }

    void addTreeNode(DefaultMutableTreeNode parentNode, LinkedList<String> itemList) {
        String item = itemList.get(0);
        DefaultMutableTreeNode currentNode = null;
        for(int i=0;i<parentNode.getChildCount();i++) {
            if (parentNode.getChildAt(i).toString().equals(item))
                currentNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
        }

        if (currentNode == null) {
            currentNode = new DefaultMutableTreeNode(item);
            parentNode.insert(currentNode, parentNode.getChildCount());
        }

        itemList.remove(0);
        if (itemList.size() > 0)
            addTreeNode(currentNode, itemList);
    }

    void showClassTreeMenu(MouseEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem item;

        if (!mControlEnable)
            return;

        item = new JMenuItem(MainFrame.bEnglish?"List Instances":"查看实例列表");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (clsTree.getSelectionPaths() == null)
                    return;
                for(TreePath treePath : clsTree.getSelectionPaths()) {
                    String classInfo = getClassTreeNodePath(treePath);
                    viewInstances(classInfo, false);
                }
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish?"List Instances with Subclasses":"查看实例列表(包含子类)");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (clsTree.getSelectionPaths() == null)
                    return;
                for(TreePath treePath : clsTree.getSelectionPaths()) {
                    String classInfo = getClassTreeNodePath(treePath);
                    viewInstances(classInfo, true);
                }
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish?"Copy Path":"复制类名");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (clsTree.getSelectionPaths() == null)
                    return;
                mMainFrame.copy2Clipboard(getClassTreeNodePaths());
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish?"Class Info":"类信息");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (clsTree.getSelectionPaths() == null)
                    return;
                for(TreePath treePath : clsTree.getSelectionPaths()) {
                    String classInfo = getClassTreeNodePath(treePath);
                    String clsId = getIdAddress(classInfo);
                    if (clsId != null)
                        viewClass(clsId);
                }
            }
        });
        popupMenu.add(item);

        if (mScriptHandler != null) {
            HashMap<String, Object> paras = new HashMap<>();
            paras.put("popupMenu", popupMenu);
            paras.put("tree", clsTree);

            GroovyHandler.invokeHandler(mScriptHandler, "setupClassTreeMenu", paras);
        }

        popupMenu.addSeparator();

        final JCheckBoxMenuItem platformMenu = new JCheckBoxMenuItem(MainFrame.bEnglish?"Show Platform Classes":"显示平台类");
        platformMenu.setSelected(mShowPlatformClasses);
        platformMenu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mShowPlatformClasses = platformMenu.isSelected();
                loadClasses();
            }
        });
        popupMenu.add(platformMenu);

        final JCheckBoxMenuItem showEmptyClassMenu = new JCheckBoxMenuItem(MainFrame.bEnglish?"Show Class Without Instances":"显示无实例的类");
        showEmptyClassMenu.setSelected(mShowEmptyClasses);
        showEmptyClassMenu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mShowEmptyClasses = showEmptyClassMenu.isSelected();
                loadClasses();
            }
        });
        popupMenu.add(showEmptyClassMenu);
        
        popupMenu.addSeparator();
	
		// add expand/collapse menu
	    TreePath path = clsTree.getPathForLocation(e.getX(), e.getY());
	    if (clsTree.getSelectionCount() == 1)
	    	TreeUtils.createExpandCollapseMenu(clsTree, path, popupMenu);
	    else {
	    	TreeUtils.createExpandCollapseMenu(clsTree, path, popupMenu, 
	    		TreeUtils.MENU_TYPE_EXPAND_ALL);
	    	TreeUtils.createExpandCollapseMenu(clsTree, path, popupMenu, 
	    		TreeUtils.MENU_TYPE_COLLAPSE_ALL);
	    }

        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    void traverseTree(DefaultMutableTreeNode treeNode, String path, ArrayList<String> ret) {
        for (int i = 0; i< treeNode.getChildCount(); i++) {
            DefaultMutableTreeNode check = (DefaultMutableTreeNode)treeNode.getChildAt(i);
            if (check.isLeaf()) {
                if (path.isEmpty())
                    ret.add(check.toString());
                else
                    ret.add(path + "." + check.toString());
            }
            else {
                if (path.isEmpty())
                    traverseTree(check, check.toString(), ret);
                else
                    traverseTree(check, path + "."+check.toString(), ret);
            }
        }
    }

    void filterClassTree(String filter) {
        // Nothing to filter before the classes are loaded.
        if (mClassTreeRootNode == null)
            return;
        if (filter.trim().isEmpty()) {
            clsTree.setModel(new DefaultTreeModel(mClassTreeRootNode));
            clsTree.setRootVisible(false);
            return;
        }

        boolean regex = false;

        if (filter.startsWith("regex:")) {
            regex = true;
            filter = filter.substring("regex:".length());
        } else
            filter = filter.toLowerCase();

        mFilteredClassTreeRootNode = new  DefaultMutableTreeNode("Filter");

        ArrayList<String> ret = new ArrayList<>();
        traverseTree(mClassTreeRootNode, "", ret);
        ArrayList<String> filterdList = new ArrayList<>();
        for(String check : ret) {
            if (regex && check.matches(filter) || check.toLowerCase().contains(filter))
                filterdList.add(check);
        }

        for (String path : filterdList) {
            showClassTreePath(mFilteredClassTreeRootNode, path);
        }

        clsTree.setModel(new DefaultTreeModel(mFilteredClassTreeRootNode));
        clsTree.setRootVisible(true);
        mTreeCellRender.setHighlightKey(filter);
        // expand all tree nodes
        TreeNode root = (TreeNode) clsTree.getModel().getRoot();
        TreeUtils.expandCollapseTree(clsTree,  new TreePath(root), true);
    }

    void showTabMenu(MouseEvent mouseEvent) {
        JPopupMenu popupMenu = new JPopupMenu();
        final int index = tabbedPane.getUI().tabForCoordinate(tabbedPane, mouseEvent.getX(), mouseEvent.getY());

        JMenuItem item = new JMenuItem(MainFrame.bEnglish?"Close":"关闭");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // index is -1 when the click was outside any tab.
                if (index >= 0)
                    tabbedPane.remove(index);
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish?"Close All":"关闭所有");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tabbedPane.removeAll();
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish?"Close Left":"关闭左边");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for(int c=0;c<index;c++) {
                    tabbedPane.remove(0);
                }
            }
        });
        popupMenu.add(item);

        item = new JMenuItem(MainFrame.bEnglish?"Close Right":"关闭右边");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                while(index >= 0 && tabbedPane.getTabCount() > index+1) {
                    tabbedPane.remove(tabbedPane.getTabCount()-1);
                }
            }
        });
        popupMenu.add(item);

        popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
    }

    void showOqlMoreMenu(MouseEvent mouseEvent) {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem item;

        if (!mControlEnable)
            return;

        if (mScriptHandler != null) {
            GroovyHandler.invokeHandler(mScriptHandler, "setupScriptMenu", "menu", popupMenu);
            popupMenu.addSeparator();

            item = new JMenuItem(MainFrame.bEnglish?"Save Script":"保存脚本");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JFileChooser jfc = new JFileChooser();
                    jfc.setFileFilter(new FileNameExtensionFilter("Script File(*.script)", new String[]{"script"}));
                    if (scriptPath != null)
                        jfc.setCurrentDirectory(new File(scriptPath));
                    if (jfc.showSaveDialog(mMainFrame) != JFileChooser.APPROVE_OPTION)
                        return;

                    File file = jfc.getSelectedFile();
                    if (file != null) {
                        HashMap<String, Object> paras = new HashMap<>();
                        paras.put("file", file.getAbsolutePath());
                        paras.put("content", MainPanel.this.textOql.getText());
                        GroovyHandler.invokeHandler(mScriptHandler, "saveFile", paras);
                    }
                }
            });
            popupMenu.add(item);

            item = new JMenuItem(MainFrame.bEnglish?"Load Script":"加载脚本");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JFileChooser jfc = new JFileChooser();
                    jfc.setFileFilter(new FileNameExtensionFilter("Script File(*.script)", new String[]{"script"}));
                    jfc.setFileHidingEnabled(true);
                    jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                    if (scriptPath != null)
                        jfc.setCurrentDirectory(new File(scriptPath));

                    int dialogRet = jfc.showDialog(mMainFrame, MainFrame.bEnglish ? "Open":"打开");
                    if (dialogRet != JFileChooser.APPROVE_OPTION)
                        return;
                    File file = jfc.getSelectedFile();
                    if (file != null) {
                        HashMap<String, Object> paras = new HashMap<>();
                        paras.put("file", file.getAbsolutePath());
                        String ret = (String)GroovyHandler.invokeHandler(mScriptHandler, "readFile", paras);
                        textOql.setText(ret);
                    }
                }
            });
            popupMenu.add(item);
        } else {
            item = new JMenuItem(MainFrame.bEnglish?"Search String":"搜索字符串");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final String strSearch = JOptionPane.showInputDialog("Input String to be Search:");
                    if (strSearch != null) {
                        HashMap<String, Object> paras = new HashMap<>();
                        paras.put("key", MainFrame.convertHexStr(strSearch));
                        paras.put("class", "java.lang.String");
                        paras.put("withDisplay", true);
                        mMainFrame.asyncIpc(mMainFrame.mClientId, "searchInstances", paras, new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                showInstanceTable(mOqlQueryName, (Vector<Vector<Object>>)e.getSource(), true);
                            }
                        });
                    }
                }
            });
            popupMenu.add(item);

            item = new JMenuItem(MainFrame.bEnglish?"Search Field":"搜索字段");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final String strSearch = JOptionPane.showInputDialog("Input String to be Search:");
                    if (strSearch != null) {
                        HashMap<String, Object> paras = new HashMap<>();
                        paras.put("class", "com.lanbevan.gui.ui.JTableEx");
                        paras.put("withDisplay", false);
                        Object ret = mMainFrame.syncIpc(mMainFrame.mClientId, "searchInstances", paras, DEFAULT_TIMEOUT);

                        paras = new HashMap<>();
                        paras.put("instances", ret);
                        paras.put("owned", "javax.swing.JTable$SortManager");
                        mMainFrame.syncIpc(mMainFrame.mClientId, "ownedBy", paras, DEFAULT_TIMEOUT);

                        paras = new HashMap<>();
                        paras.put("instances", ret);
                        // The entered text is the field path shown for each table.
                        paras.put("variablePath", strSearch);

                        mMainFrame.asyncIpc(mMainFrame.mClientId, "variableOfInstances", paras, new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                ArrayList<HashMap<String, Object>> valueMaps = new ArrayList<HashMap<String, Object>>();
                                valueMaps.add((HashMap<String, Object>)e.getSource());
                                Vector<String> valueColumns  = new  Vector<String>();
                                valueColumns.add("value_column");
                                showInstanceTable(mOqlQueryName, (Vector<String>)ret, valueMaps, valueColumns);
                            }
                        });
                    }
                }
            });
            popupMenu.add(item);
        }

        popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
    }

    public void saveTable() {
        if (tabbedPane.getTabCount() <= 0)
            return;
        Component component = tabbedPane.getSelectedComponent();
        if (component instanceof JTablePane)
            ((JTablePane)component).saveTable(null);
    }

    public void openTable() {
        JFileChooser jfc = new JFileChooser();
        jfc.setFileFilter(new FileNameExtensionFilter("Table File(*.tbl)", new String[]{"tbl"}));
        jfc.setFileHidingEnabled(true);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);

        int dialogRet = jfc.showDialog(mMainFrame, MainFrame.bEnglish ? "Open":"打开");
        if (dialogRet != JFileChooser.APPROVE_OPTION)
            return;

        File file = jfc.getSelectedFile();
        if (file != null)
            openTableFile(file.getAbsolutePath());
    }

    public void openTableFile(String filePath) {
        HashMap<String, Object> dataMap = JTablePane.loadTableFile(filePath);
        if (dataMap != null) {
        	mMainFrame.addHistory(filePath);
            String type = (String)dataMap.get("type");
            if ("instanceTable".equals(type)) {
                JInstanceTablePane pane = JInstanceTablePane.restoreTable(mMainFrame, dataMap);
                tabbedPane.addTab((String)dataMap.get("title"), pane);
                tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
            } else if ("classTable".equals(type)) {
                JClassTablePane pane = JClassTablePane.restoreTable(mMainFrame, dataMap);
                tabbedPane.addTab((String)dataMap.get("title"), pane);
                tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
            }
        }
    }

    public String getClassTreeNodePath(TreePath path) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        StringBuilder stringBuilder = new StringBuilder();
        while (node != mClassTreeRootNode && node != mFilteredClassTreeRootNode && node != null) {
            if (stringBuilder.length() > 0)
                stringBuilder.insert(0, ".");
            stringBuilder.insert(0, node.toString());
            node = (DefaultMutableTreeNode)node.getParent();
        }
        return stringBuilder.toString();
    }

    public String getClassTreeNodePaths() {
        StringBuilder stringBuilder = new StringBuilder();
        for(TreePath path : clsTree.getSelectionPaths()) {
            stringBuilder.append(getClassTreeNodePath(path)).append("\n");
        }
        String ret = stringBuilder.toString();
        if (ret.endsWith("[]"))
            ret = "[" + ret.substring(0, ret.length()-2);
        if (ret.contains("("))
            ret = ret.substring(0, ret.lastIndexOf("("));
        return ret;
    }

    public String getIdAddress(String item) {
        if (item.startsWith("0x"))
            return item;

        else if (item.contains("@0x"))
            return item.substring(item.lastIndexOf("@0x") + 1);

        else if (item.contains("[0x"))
        {
            String ret = item.substring(item.lastIndexOf("[0x") + 1);
            if (ret.contains("]"))
                ret = ret.substring(0, ret.lastIndexOf("]"));
            else if (ret.contains("("))
                ret = ret.substring(0, ret.lastIndexOf("("));
            return ret;
        }
        else
            return null;
    }

    void viewClass(final String classId) {
        int tabIndex = getTabByTitle("class " + classId);
        if (tabIndex >= 0) {
            tabbedPane.setSelectedIndex(tabIndex);
            return;
        }

        MainFrame.mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Object ret = mMainFrame.syncIpc(mMainFrame.mClientId, "html:class", classId, DEFAULT_TIMEOUT);
                if (ret == null)
                    return ;

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        showHtmlPane("class " + classId, ret.toString());
                    }
                });
            }
        });
    }

    void viewInstances(String classInfo, boolean includeSubclass) {
        HashMap<String, Object> paras = new HashMap<>();
        paras.put("key", null);
        String address = getIdAddress(classInfo);
        if (address == null)
            return;
        paras.put("class", address);
        paras.put("withDisplay", true);
        if (includeSubclass)
            paras.put("includeSubclasses", true);

        if (classInfo.contains("."))
            classInfo = classInfo.substring(classInfo.lastIndexOf(".")+1);

        if (classInfo.contains("("))
            classInfo = classInfo.substring(0, classInfo.indexOf("("));

        // Searched off the event thread, as in viewClass; the table is shown on it.
        final String title = (MainFrame.bEnglish?"Instances of ":"实例:") + classInfo;
        MainFrame.mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Vector<Vector<Object>> ret = (Vector<Vector<Object>>)mMainFrame.syncIpc(mMainFrame.mClientId, "searchInstances", paras, -1);
                if (ret == null)
                    return ;

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        showInstanceTable(title, ret, false);
                    }
                });
            }
        });
    }

    void viewObject(final String objId) {
        int tabIndex = getTabByTitle("object " + objId);
        if (tabIndex >= 0) {
            tabbedPane.setSelectedIndex(tabIndex);
            return;
        }

        MainFrame.mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Object ret = mMainFrame.syncIpc(mMainFrame.mClientId, "html:object", objId, DEFAULT_TIMEOUT);
                if (ret == null)
                    return ;

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        showHtmlPane("object "+objId, ret.toString());
                    }
                });
            }
        });
    }

    void queryByIdHtml(final String command, final String id) {
        int tabIndex = getTabByTitle(command + " " + id);
        if (tabIndex >= 0) {
            tabbedPane.setSelectedIndex(tabIndex);
            return;
        }

        MainFrame.mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Object ret = mMainFrame.syncIpc(mMainFrame.mClientId, command, id, DEFAULT_TIMEOUT );
                if (ret == null)
                    return ;

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        showHtmlPane(command + " " + id, ret.toString());
                    }
                });
            }
        });
    }

    void classTreeViewCurrentClass() {
        if (!mControlEnable)
            return;

        TreePath treePath = clsTree.getLeadSelectionPath();
        if (treePath == null)
            return;

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        if (!node.isLeaf())
            return;

        String classInfo = getClassTreeNodePath(treePath);
        if (classInfo != null)
            viewInstances(classInfo, false);
    }

    void handlerLinkCommand(String linkUrl) {
        StringTokenizer t = new StringTokenizer(linkUrl, " \t\r\n/");

        if (t.hasMoreTokens()) {
            String cmd = t.nextToken().toLowerCase();

            if (cmd.equals("null")) {
                // skip a leading "null" token
                if (t.hasMoreTokens()) {
                    cmd = t.nextToken().toLowerCase();
                } else {
                    return ;
                }
            }

            if (t.hasMoreTokens()) {
                queryByIdHtml("html:" + cmd, t.nextToken());
            } else {
                return ;
            }
        } else {
            return ;
        }
    }

    HyperlinkListener mHyperlinkListener = new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                showStatusText(e.getDescription());
                return;
            } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                showStatusText("");
                return;
            } else if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                return ;
            }
            String linkUrl = e.getDescription();
            if (linkUrl == null || linkUrl.trim().isEmpty())
                return;

            handlerLinkCommand(linkUrl);
        }
    };

    JPopupMenu htmlContextMenu(final JTextPane textPane) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item;
        item = new JMenuItem(MainFrame.bEnglish?"Copy":"复制");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                textPane.copy();
            }
        });
        popup.add(item);
        return popup;
    }

    void showHtmlPane(String title, String html) {
        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setText(html);
        textPane.setEditable(false);
        textPane.setComponentPopupMenu(htmlContextMenu(textPane));
        textPane.addHyperlinkListener(mHyperlinkListener);

        JScrollPane pane = new JScrollPane(textPane);
        tabbedPane.addTab(title, pane);
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
    }

    public int getTabByTitle(String title)
    {
        for(int i=0;i<tabbedPane.getTabCount(); i++) {
            if (tabbedPane.getTitleAt(i).equals(title))
                return i;
        }
        return -1;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPanel = new JPanel();
        contentPanel.setLayout(new GridLayoutManager(3, 1, new Insets(5, 10, 5, 10), -1, -1, false, false));
        contentPanel.setPreferredSize(new Dimension(700, 247));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        statusBar = new JLabel();
        statusBar.setText("  ");
        panel1.add(statusBar, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JSplitPane splitPane1 = new JSplitPane();
        contentPanel.add(splitPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
        contentSplitPane = new JSplitPane();
        contentSplitPane.setDividerLocation(202);
        contentSplitPane.setOrientation(0);
        splitPane1.setRightComponent(contentSplitPane);
        contentSplitPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentSplitPane.setRightComponent(panel2);
        osqlBtn = new JButton();
        osqlBtn.setText("Execute");
        panel2.add(osqlBtn, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel2.add(scrollPane1, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 60), null));
        textOql = new JTextArea();
        textOql.setLineWrap(true);
        textOql.setRows(3);
        scrollPane1.setViewportView(textOql);
        menuBtn = new JButton();
        menuBtn.setText("...");
        panel2.add(menuBtn, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        lblName = new JLabel();
        lblName.setText("QueryName:");
        lblName.setVisible(false);
        panel2.add(lblName, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        tabbedPane = new JTabbedPane();
        contentSplitPane.setLeftComponent(tabbedPane);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane.addTab("Untitled", panel3);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        splitPane1.setLeftComponent(panel4);
        panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        textFilter = new JTextField();
        panel4.add(textFilter, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        filterBtn = new JButton();
        filterBtn.setText("Filter");
        panel4.add(filterBtn, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane2 = new JScrollPane();
        panel4.add(scrollPane2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        clsTree = new JTree();
        scrollPane2.setViewportView(clsTree);
        toolBar = new JToolBar();
        contentPanel.add(toolBar, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), null));
        btnOpen = new JButton();
        btnOpen.setIcon(new ImageIcon(getClass().getResource("/com/lanbevan/script/apps/heapAnalyzer/images/open.png")));
        btnOpen.setText("");
        btnOpen.setToolTipText("Open HProf File");
        toolBar.add(btnOpen);
        btnDump = new JButton();
        btnDump.setIcon(new ImageIcon(getClass().getResource("/com/lanbevan/script/apps/heapAnalyzer/images/capture.png")));
        btnDump.setText("");
        toolBar.add(btnDump);
        btnShowDumpFolder = new JButton();
        btnShowDumpFolder.setIcon(new ImageIcon(getClass().getResource("/com/lanbevan/script/apps/heapAnalyzer/images/showfolder.png")));
        btnShowDumpFolder.setText("");
        toolBar.add(btnShowDumpFolder);
        btnExit = new JButton();
        btnExit.setIcon(new ImageIcon(getClass().getResource("/com/lanbevan/script/apps/heapAnalyzer/images/exit.png")));
        btnExit.setText("");
        toolBar.add(btnExit);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPanel;
    }
}
