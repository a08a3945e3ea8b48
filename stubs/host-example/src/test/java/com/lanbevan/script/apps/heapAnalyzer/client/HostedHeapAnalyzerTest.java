package com.lanbevan.script.apps.heapAnalyzer.client;

import static com.lanbevan.script.apps.heapAnalyzer.client.SwingDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hosted start, MainFrame.main(ActionListener), and the jobs that go through the host. */
public class HostedHeapAnalyzerTest {
    static final List<String> sNames = Collections.synchronizedList(new ArrayList<String>());
    static HostedHeapAnalyzer sHost;
    static MainPanel sPanel;

    @BeforeClass
    public static void startAsTheHostDoesAndDumpTheHeap() throws Exception {
        File folder = Files.createTempDirectory("dumps").toFile();
        sHost = HostedHeapAnalyzer.start(new HostedHeapAnalyzer(folder) {
            @Override
            public void actionPerformed(ActionEvent e) {
                sNames.add(e.getActionCommand());
                super.actionPerformed(e);
            }
        });
        sPanel = sHost.mFrame.mainPanel;
        assertNull(sHost.mFrame.mClientId);
        clickLater(sHost.mFrame.mHeapDumpMenu);
        waitFor("the dump in the class tree", new Callable<Boolean>() {
            public Boolean call() {
                Object root = findAll(sPanel.contentPanel, javax.swing.JTree.class).get(0).getModel().getRoot();
                return sPanel.mControlEnable && root != null && ((DefaultMutableTreeNode) root).getChildCount() > 0;
            }
        });
        assertEquals(1, folder.listFiles().length);
        assertEquals(Arrays.asList(folder.listFiles()[0].getAbsolutePath()), sHost.mHistory);
    }

    @Test
    public void theHostIsAskedForItsMenusToastsHistoryAndConfigure() throws Exception {
        assertTrue(sNames.containsAll(Arrays.asList("loadHistory", "setupMainMenu", "dumpHeap", "showToast", "asyncIpc",
                "saveHistory", "closeToast", "syncIpc")));
        clickLater(button(sHost.mFrame.getJMenuBar(), javax.swing.JMenuItem.class, "Open Dump Folder"));
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Setting.main(sHost.mFrame, sHost);
            }
        });
        JButton ok = dialogWith(JButton.class);
        clickLater(button(javax.swing.SwingUtilities.getWindowAncestor(ok), JButton.class, " OK "));
        waitFor("saveConfigure and openDumpFolder", new Callable<Boolean>() {
            public Boolean call() {
                return sNames.contains("saveConfigure") && sNames.contains("openDumpFolder");
            }
        });
    }

    @Test
    public void scriptsAreSavedAndLoadedThroughTheHost() throws Exception {
        File script = File.createTempFile("query", ".script");
        script.deleteOnExit();
        onEdt(new Runnable() {
            public void run() {
                sHost.mFrame.setTextOql("select 42");
                sPanel.showOqlMoreMenu(rightClick(sPanel.textOql, 5, 5));
            }
        });
        clickMenu("Save Script");
        chooseFile(script);
        waitFor("the script file", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "select 42".equals(new String(Files.readAllBytes(script.toPath()), "UTF-8"));
            }
        });
        onEdt(new Runnable() {
            public void run() {
                sHost.mFrame.setTextOql("");
                sPanel.showOqlMoreMenu(rightClick(sPanel.textOql, 5, 5));
            }
        });
        clickMenu("Load Script");
        chooseFile(script);
        waitFor("the loaded script", new Callable<Boolean>() {
            public Boolean call() {
                return "select 42".equals(sHost.mFrame.getTextOql());
            }
        });
        // Cancel leaves the file as it was.
        onEdt(new Runnable() {
            public void run() {
                sHost.mFrame.setTextOql("select 43");
                sPanel.showOqlMoreMenu(rightClick(sPanel.textOql, 5, 5));
            }
        });
        clickMenu("Save Script");
        chooseFile(script, false);
        onEdt(new Runnable() {
            public void run() {
            }
        });
        assertEquals("select 42", new String(Files.readAllBytes(script.toPath()), "UTF-8"));
        assertTrue(sNames.contains("setupScriptMenu"));
    }

    @Test
    public void removeColumnsTakesTheColumnsTheHostSelects() throws Exception {
        final JTable table = onEdt(new Callable<JTable>() {
            public JTable call() {
                HashMap<String, Object> values = new HashMap<>();
                values.put("0x1", "one");
                return sPanel.showInstanceTable("Host", new Vector<>(Arrays.asList("0x1")),
                        new ArrayList<>(Arrays.asList(values, values)), new Vector<>(Arrays.asList("a", "b")));
            }
        });
        onEdt(new Runnable() {
            public void run() {
                ((JInstanceTablePane) sPanel.tabbedPane.getSelectedComponent()).showInstanceTableMenu(table, rightClick(table, 5, 5));
            }
        });
        clickMenu("Remove Columns");
        waitFor("the id column alone", new Callable<Boolean>() {
            public Boolean call() {
                return table.getColumnCount() == 1;
            }
        });
    }

    @Test
    public void theTreeSearchListsTheNodesTheHostFinds() throws Exception {
        final JTreeViewFrame frame = onEdt(new Callable<JTreeViewFrame>() {
            public JTreeViewFrame call() {
                ArrayList<String> ids = new ArrayList<>(Arrays.asList("0x1", "0x2", "0x12"));
                return JVariableFrame.main(ids, sHost.mFrame, false);
            }
        });
        onEdt(new Runnable() {
            public void run() {
                frame.mTextFilter.setText("0x1");
                button(frame, JButton.class, "Search Loaded Node").doClick(0);
                assertEquals(2, frame.mFilterTable.getRowCount());
                frame.mFilterTable.setRowSelectionInterval(1, 1);
                frame.tableGotoItem(frame.mFilterTable);
                assertEquals("0x12", frame.mTree.getSelectionPath().getLastPathComponent().toString());
                frame.dispose();
            }
        });
    }
}
