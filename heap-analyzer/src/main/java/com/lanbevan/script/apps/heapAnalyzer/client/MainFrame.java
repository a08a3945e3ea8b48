/*
 * Builds the main window of the heap analyzer and routes its file, dump and query actions to a
 * backend in one of two modes. With no script handler it runs standalone: it takes the IpcServer
 * singleton, registers a client id, starts HeapAnalyzerServer on a background thread and talks to
 * it over that server. With a handler, IPC calls, toasts, history loading and saving, and dump
 * requests go through GroovyHandler.invokeHandler instead. Opening a dump passes through
 * openHprofFile and asyncIpc, which lock the panel's controls until the backend answers, so a new
 * asyncIpc command is refused until the previous one completes. Recent files are kept in a capped
 * history list and rebuilt into a menu whenever that menu opens.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import com.lanbevan.script.GroovyHandler;
import com.lanbevan.script.apps.heapAnalyzer.server.HeapAnalyzerServer;
import com.lanbevan.service.IpcServer;
import com.sun.tools.hat.internal.oql.OQLException;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MainFrame extends JFrame {
    MainPanel mainPanel = null;
    /**
     * Static and set by every constructor from the default locale, so the most recently built
     * frame decides the language of all windows, including ReferencesListFrame titles.
     */
    public static boolean bEnglish = false;

    /**
     * Non-null only in standalone mode, when there is no script handler; the IPC methods and
     * windowClosed use it to choose between the socket route and the script route.
     */
    public IpcServer mSocketServer = null;
    public String mClientId = null;

    /**
     * One worker thread, so queued tasks such as configure pushes run one after another, in
     * submission order, off the calling thread.
     */
    public static ExecutorService mTaskExecutor = Executors.newFixedThreadPool(1);

    ActionListener mScriptHandler = null;

    JMenu menuRecentFiles = null;

    public static boolean mRootPathSortItems = true;  //root path排序
    public static boolean mTreeViewAutoHighlight = false;   //广播搜索: 鼠标放到某个文件上时，高亮显示关联网状图
    public static boolean mRootPathDefaultTopDownView = false;  //默认显示常规图
    public static boolean mRootPathDefaultOptimizeDisplayPath = true; //默认优化关联显示
    public static boolean mRootPathWithWeakReference = false; //弱引用优化
    public static boolean mReferenceWithWeakReference = true; //带弱引用优化显示

    /**
     * This flag and the next are the two settings that syncConfigureToServer sends to the backend.
     */
    public static boolean mShowInstanceWithoutReference = false; //显示相关实例，未被引用的对象
    public static boolean mShowInstanceWithoutRootPath = true; //显示被引用的对象，但没有相关root

    /**
     * Windows is detected by a backslash path separator. getScreenSize reads it.
     */
    public static boolean mBeWindowOS = File.separator.equals("\\");
    public static final int FONT_SIZE_NEED_ADJUST = 14;

    public static int mGlobalFontSize = FONT_SIZE_NEED_ADJUST;
    /**
     * Oldest entry first, newest last, capped at 20 by addHistory. loadHistory may replace it with
     * whatever the handler returns, including null, which addHistory and updateRecentFiles both
     * tolerate.
     */
    ArrayList<String> mHistoryList = new ArrayList<>();
    /**
     * A null scriptHandler selects standalone mode. The panel is created before the menu bar, the
     * IPC listener and the drop target because their callbacks use mainPanel.
     */
    public MainFrame(final ActionListener scriptHandler) throws HeadlessException {
        if (scriptHandler == null) {
            mSocketServer = IpcServer.getInstance();
        }

        mScriptHandler = scriptHandler;

        Locale locale = Locale.getDefault();
        // Only a country code of CN selects Chinese text; every other locale, including Chinese
        // with another country, gets English.
        if ("CN".equals(locale.getCountry())) {
            bEnglish = false;
        } else {
            bEnglish = true;
        }

        mainPanel = new MainPanel(this, scriptHandler);
        setContentPane(mainPanel.contentPanel);

        createMenuBar();

        // Closing the window disposes it, which in turn fires windowClosed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                // The standalone program ends with its window; a host keeps running.
                if (mSocketServer != null)
                    System.exit(0);
            }
        });

        setTitle((bEnglish ? "Heap Analyzer" : "内存分析"));

        loadHistory();

        if (mSocketServer != null) {
            //开启本地socket，启动client
            mClientId = mSocketServer.getNewClientId();
            mSocketServer.registClient(mClientId, new IpcServer.ServerMessageListener() {
                @Override
                public void onConnect() {
                    mSocketServer.sendMessage(mClientId, "the message from server");
                    // These follow-up calls run on the Swing thread after onConnect returns. The
                    // sync call passes a 5000 ms limit, and syncConfigureToServer then pushes the
                    // current display flags so the backend starts with this frame's settings.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            mSocketServer.syncIpc(mClientId, "get", null, 5000);
                            //test
                            mSocketServer.asyncIpc(mClientId, "get", null, new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    System.out.println("server ipc:" + e.getSource());
                                }
                            });
                            syncConfigureToServer();
                        }
                    });
                }

                @Override
                public void onReceiveMessage(Object obj) {
                    System.out.println("Client Sever:" + obj.toString());
                    // An "update" message from the backend makes the panel reload its class list.
                    if ("update".equals(obj)) {
                        mainPanel.loadClasses();
                    }
                }

                @Override
                public void onAsyncIpcMessage(Object cmd, Object para, String ipcId) {

                }

                @Override
                public Object onSyncIpcMessage(Object cmd, Object para, String ipcId) {

                    return null;
                }
            });
        }

        //open dropped files
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent dtde) {
                try {
                    if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                        // Each dropped file goes to openHprofFile regardless of extension, and
                        // openHprofFile ignores the call while the panel's controls are disabled.
                        java.util.List<File> list = (java.util.List) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        if (list != null && list.size() > 0) {
                            for (File file : list) {
                                openHprofFile(file.getAbsolutePath());
                            }
                            dtde.dropComplete(true);
                        }
                    } else {
                        dtde.rejectDrop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

        // Without a handler, the panel gets sample OQL and filter text. The backend is then
        // launched in this process on its own thread, given a client name, the IpcServer port and
        // a third argument.
        if (mainPanel.mScriptHandler == null) {
            mainPanel.textOql.setText("select classof(cl).name from instanceof java.lang.ClassLoader cl");
            mainPanel.textFilter.setText("ConfigurableTexts$1");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HeapAnalyzerServer.main(new String[]{"client1", String.valueOf(IpcServer.getInstance().getSocketPort()), "test"});
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OQLException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    String mLastFolder = null;

    public JMenuItem mOpenMenu;

    public JMenuItem mHeapDumpMenu = null;

    /**
     * Builds the File menu. The dump and dump-folder items exist only with a script handler. The
     * handler receives the finished bar through setupMainMenu before it is installed, so it can
     * add or change menus.
     */
    void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu((bEnglish ? "File" : "文件"));

        mOpenMenu = new JMenuItem((bEnglish ? "Open" : "打开"));
        mOpenMenu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOpenMenu();
            }
        });
        fileMenu.add(mOpenMenu);

        if (mScriptHandler != null) {
            mHeapDumpMenu = new JMenuItem((bEnglish ? "Dump Android Heap" : "抓取Android内存"));
            mHeapDumpMenu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onDumpMenu();
                }
            });
            fileMenu.add(mHeapDumpMenu);

            JMenuItem menuItem = new JMenuItem((bEnglish ? "Open Dump Folder" : "打开Dump目录"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    GroovyHandler.invokeHandler(mScriptHandler, "openDumpFolder");
                }
            });
            fileMenu.add(menuItem);
        }

        menuRecentFiles = new JMenu((bEnglish ? "Recent Files" : "最近文件列表"));
        // Items are rebuilt from mHistoryList each time the menu is opened, so nothing needs
        // refreshing when the history changes.
        menuRecentFiles.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                updateRecentFiles();
            }

            @Override
            public void menuDeselected(MenuEvent e) {

            }

            @Override
            public void menuCanceled(MenuEvent e) {

            }
        });
        fileMenu.add(menuRecentFiles);

        fileMenu.addSeparator();

        JMenuItem menuItem = new JMenuItem((bEnglish ? "Setting" : "设置"));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Setting.main(MainFrame.this, mScriptHandler);
            }
        });
        fileMenu.add(menuItem);

        fileMenu.addSeparator();

        menuItem = new JMenuItem((bEnglish ? "Exit" : "关闭"));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        fileMenu.add(menuItem);

        menuBar.add(fileMenu);

        if (mScriptHandler != null) {
            GroovyHandler.invokeHandler(mScriptHandler, "setupMainMenu", "menubar", menuBar);
        }

        setJMenuBar(menuBar);

    }

    /**
     * Runs on mTaskExecutor so the blocking syncIpc call, with its 5000 ms limit, stays off the
     * caller's thread. The flag values are read when the task runs, not when it is queued.
     */
    public void syncConfigureToServer() {
        mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap para = new HashMap();
                para.put("showInstanceWithoutReference", mShowInstanceWithoutReference);
                para.put("showInstanceWithoutRootPath", mShowInstanceWithoutRootPath);
                syncIpc(mClientId, "configure", para, 5000);
            }
        });
    }

    /**
     * Walks the history from the end so the newest file is listed first; for example, the list
     * [a.hprof, b.tbl] shows b.tbl and then a.hprof. Each item shows only the file name, with the
     * full path as its tooltip. Paths ending in .tbl open as table files and anything else opens
     * as a heap dump.
     */
    private void updateRecentFiles() {
        menuRecentFiles.removeAll();
        if (mHistoryList == null) {
            return;
        }

        for (int i = mHistoryList.size() - 1; i >= 0; i--) {
            final String fileItem = mHistoryList.get(i);

            if (fileItem == null) {
                continue;
            }

            JMenuItem item = new JMenuItem(new File(fileItem).getName());
            item.setToolTipText(fileItem);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (fileItem.endsWith(".tbl")) {
                        mainPanel.openTableFile(fileItem);
                    } else {
                        openHprofFile(fileItem);
                    }
                }
            });
            menuRecentFiles.add(item);
        }
    }

    public void copy2Clipboard(String strText) {
        //使用默认工具包
        Clipboard sysc = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable tText = new StringSelection(strText);
        sysc.setContents(tText, null);
    }

    /**
     * Ignored while controls are disabled. The chooser filter offers .hprof and .tbl files, and
     * after approval the choice is dispatched by suffix, the same way as recent files.
     */
    void onOpenMenu() {
        if (!mainPanel.mControlEnable) {
            return;
        }

        JFileChooser jfc = new JFileChooser();
        jfc.setFileFilter(new FileNameExtensionFilter("Heap Dump File(*.hprof),Table File(*.tbl)", "hprof", "tbl"));
        jfc.setFileHidingEnabled(true);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);

        if (mLastFolder != null) {
            jfc.setCurrentDirectory(new File(mLastFolder));
        }

        int dialogRet = jfc.showDialog(this, (bEnglish ? "Open" : "打开"));

        if (dialogRet != JFileChooser.APPROVE_OPTION) {
            //user cancel
            return;
        }

        File file = jfc.getSelectedFile();
        // Remembered so the next dialog starts from this location.
        mLastFolder = file.getAbsolutePath();

        if (file.getName().endsWith(".tbl")) {
            mainPanel.openTableFile(file.getAbsolutePath());
        } else {
            openHprofFile(file.getAbsolutePath());
        }
    }

    /**
     * Locks the controls before asking the handler to dump, so other open and dump actions are
     * ignored while it runs. Only reachable with a script handler, since the menu item exists only
     * then.
     */
    void onDumpMenu() {
        if (!mainPanel.mControlEnable) {
            return;
        }
        mainPanel.enableControl(false);

        showToast((bEnglish ? "dump hprof, please waiting..." : "导出内存hprof文件,请等待..."));

        GroovyHandler.invokeHandler(mScriptHandler, "dumpHeap");
    }

    public void openHprofFile(String filePath) {
        // Ignored while controls are disabled, as in onOpenMenu, since asyncIpc would refuse the
        // command. asyncIpc returns at once. The history, title, frame-closing and toast steps
        // below run before the dump is loaded. The callback then reloads classes, re-enables
        // controls and closes the toast.
        if (!mainPanel.mControlEnable) {
            return;
        }
        asyncIpc(mClientId, "open_hprof", filePath, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mainPanel.loadClasses();
                mainPanel.enableControl(true);
                closeToast();
            }
        });

        addHistory(filePath);

        setTitle((bEnglish ? "Heap Analyzer" : "内存分析") + " - " + (new File(filePath)).getName());

        //close all frame
        mainPanel.tabbedPane.removeAll();
        HashSet<Frame> heapFrames = new HashSet<>();
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible() && frame.toString().startsWith("com.lanbevan.script.apps.heapAnalyzer.client") && !(frame instanceof MainFrame)) {
                heapFrames.add(frame);
            }
        }

        for (Frame frame : heapFrames) {
            frame.dispose();
        }

        showToast((bEnglish ? "open hprof, please waiting..." : "打开内存hprof文件,请等待..."));

    }

    /**
     * Does nothing without a script handler; closeToast behaves the same way.
     */
    public void showToast(String msg) {
        if (mScriptHandler != null) {
            GroovyHandler.invokeHandler(mScriptHandler, "showToast", "frame", this, "message", msg);
        }
    }

    public void closeToast() {
        if (mScriptHandler != null) {
            GroovyHandler.invokeHandler(mScriptHandler, "closeToast", "frame", this);
        }
    }

    /**
     * Blocking request to the backend. In standalone mode it goes straight to the IPC server.
     * Otherwise the arguments are packed into a map under the keys cmd, para, clientId and
     * milliSecond, plus a null return entry, and the handler's syncIpc result is returned as is.
     */
    public Object syncIpc(String clientId, Object cmd, Object para, long milliSecond) {
        Object ret;
        if (mSocketServer != null) {
            ret = mSocketServer.syncIpc(clientId, cmd, para, milliSecond);
        } else {
            HashMap paras = new HashMap();
            paras.put("cmd", cmd);
            paras.put("para", para);
            paras.put("clientId", clientId);
            paras.put("milliSecond", milliSecond);
            paras.put("return", null);

            ret = GroovyHandler.invokeHandler(mScriptHandler, "syncIpc", paras);
        }

        return ret;
    }

    /**
     * Refuses to start while controls are disabled and instead calls the listener at once with
     * action command "fail" and an empty-string source. Otherwise it locks the controls and shows
     * the command in the status bar. Both routes wrap the listener so the controls are unlocked
     * and the status is cleared before the caller's listener runs. This lock is what keeps a
     * second command from starting before the first answers.
     */
    public void asyncIpc(String clientId, Object cmd, Object para, final ActionListener actionListener) {
        if (!mainPanel.mControlEnable) {
            actionListener.actionPerformed(new ActionEvent("", ActionEvent.ACTION_FIRST, "fail"));
            return;
        }
        mainPanel.enableControl(false);
        mainPanel.showStatusText((bEnglish ? "Run Command:" : "执行:") + cmd);

        if (mSocketServer != null) {
            mSocketServer.asyncIpc(clientId, cmd, para, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    mainPanel.enableControl(true);
                    mainPanel.showStatusText("");
                    actionListener.actionPerformed(e);
                }
            });
        } else {
            HashMap paras = new HashMap();
            paras.put("cmd", cmd);
            paras.put("para", para);
            paras.put("clientId", clientId);
            paras.put("returnAction", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    mainPanel.showStatusText("");
                    mainPanel.enableControl(true);
                    actionListener.actionPerformed(e);
                }
            });

            GroovyHandler.invokeHandler(mScriptHandler, "asyncIpc", paras);
        }

    }

    /**
     * Matches a 0x or 0X prefix followed by one or more hex digits.
     */
    Pattern mRegexAddress = Pattern.compile("0[xX][0-9a-fA-F]+");

    public String getIdAddress(String text) {
        if (text.contains("@0x")) {
            text = text.substring(text.indexOf("@0x"));
        }

        try {
            Matcher regexMatcher = mRegexAddress.matcher(text);
            if (regexMatcher.find()) {
                return regexMatcher.group(0);
            } else {
                return null;
            }
        } catch (PatternSyntaxException ex) {
            // Syntax error in the regular expression
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Formats each byte of str, encoded with the platform default charset, as 0x followed by two
     * lowercase hex digits, separated by ", ". The masks keep negative bytes in range: byte -1
     * gives a high nibble of 15 and a low nibble of 15, so "0xff". An empty string yields an empty
     * result.
     */
    public static String convertHexStr(String str) {
        char[] chars = "0123456789abcdef".toCharArray();
        StringBuilder builder = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            builder.append("0x");
            bit = (bs[i] & 0x0f0) >> 4;
            builder.append(chars[bit]);
            bit = bs[i] & 0x0f;
            builder.append(chars[bit]);
            if (i<bs.length-1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    public String getTextOql() {
        return mainPanel.textOql.getText();
    }

    public void setTextOql(String text) {
        mainPanel.textOql.setText(text);
    }

    /**
     * On Windows it returns the usable desktop bounds, which leave out areas such as the taskbar;
     * elsewhere it returns the full screen size.
     */
    public static Dimension getScreenSize() {
        if (mBeWindowOS) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle rect = ge.getMaximumWindowBounds();
            return new Dimension(rect.width, rect.height);
        } else {
            return Toolkit.getDefaultToolkit().getScreenSize();
        }
    }

    void loadHistory() {
        if (mScriptHandler != null) {
            mHistoryList = (ArrayList<String>) GroovyHandler.invokeHandler(mScriptHandler, "loadHistory");
        }
    }

    void saveHistory() {
        if (mScriptHandler != null) {
            GroovyHandler.invokeHandler(mScriptHandler, "saveHistory", "history", mHistoryList);
        }
    }

    /**
     * Moves filePath to the newest position. An existing copy is removed first, so reopening a
     * file doesn't duplicate it. Adding a 21st distinct entry drops the oldest one at index 0.
     * Every change is saved through the handler, and saving does nothing in standalone mode.
     */
    public void addHistory(String filePath) {
        if (mHistoryList == null) {
            mHistoryList = new ArrayList<>();
        }
        mHistoryList.remove(filePath);

        mHistoryList.add(filePath);
        if (mHistoryList.size() > 20) {
            mHistoryList.remove(0);
        }

        saveHistory();
    }

    /**
     * Set by both main methods to the frame they create.
     */
    public static MainFrame mInstance = null;

    /**
     * Standalone entry point: builds a frame with no script handler, sizes it to half the screen
     * width and the full screen height, then centers it on screen.
     */
    public static void main(String[] args) {
        MainFrame mainFrame = new MainFrame(null);
        mInstance = mainFrame;
        mainFrame.setVisible(true);
        Dimension screenSize = getScreenSize();
        mainFrame.setPreferredSize(new Dimension(screenSize.width / 2, screenSize.height));
        mainFrame.pack();
        mainFrame.setLocationRelativeTo(null);
        mainFrame.setVisible(true);

        mainFrame.mainPanel.updateOQLPanel();
    }

    /**
     * Same setup as the standalone entry but with a script handler, and it returns the frame so
     * the host can keep using it.
     */
    public static MainFrame main(ActionListener scriptHandler) {
        MainFrame mainFrame = new MainFrame(scriptHandler);
        mInstance = mainFrame;
        mainFrame.setVisible(true);
        Dimension screenSize = getScreenSize();
        mainFrame.setPreferredSize(new Dimension(screenSize.width / 2, screenSize.height));
        mainFrame.pack();
        mainFrame.setLocationRelativeTo(null);
        mainFrame.setVisible(true);

        mainFrame.mainPanel.updateOQLPanel();
        return mainFrame;
    }
}
