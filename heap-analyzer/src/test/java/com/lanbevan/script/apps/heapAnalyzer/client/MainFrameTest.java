/*
 * Drives the standalone heap analyzer window end to end against a heap dump of this JVM made by
 * HeapFixture. The class set-up opens the window once, waits for the analysis server, and loads
 * the dump. Every test then starts with no tabs and waits until the controls are enabled. Tests
 * act on the Swing event thread through onEdt, open popup menus with rightClick events, pick items
 * with clickMenu, and poll with waitFor for work the window does on other threads. The frame, the
 * panel, the loaded dump and some static settings carry over from test to test, and tests that
 * change a setting restore it.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import static com.lanbevan.script.apps.heapAnalyzer.client.SwingDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanbevan.script.apps.heapAnalyzer.HeapFixture;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The standalone window's jobs, driven through MainFrame and MainPanel under a display. */
public class MainFrameTest {
    /**
     * The class tree shows a class as its name, id and instance count, such as
     * "HeapFixture$Node[0x1f](2)", so this prefix finds the Node class whatever its id.
     */
    static final String NODE = "HeapFixture$Node[0x";
    static MainFrame sFrame;
    static MainPanel sPanel;
    static String sDump;

    @BeforeClass
    public static void openTheWindowAndTheDump() throws Exception {
        // The dump is made before the window starts, so it holds the fixture objects and not the
        // window's own.
        sDump = HeapFixture.dump();
        MainFrame.main(new String[0]);
        sFrame = MainFrame.mInstance;
        sPanel = sFrame.mainPanel;
        // The analysis server connects back, then tries its start-up file, which is not there.
        waitFor("the server", new Callable<Boolean>() {
            public Boolean call() {
                // The server counts as ready only when a thread named after this client's id
                // exists and no thread is still inside HeapAnalyzerServer.main.
                boolean connected = false;
                for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    connected |= thread.getKey().getName().equals("IpcServer-" + sFrame.mClientId);
                    for (StackTraceElement frame : thread.getValue()) {
                        // Any thread still in the server's main method means start-up is not over,
                        // so the whole check fails on this poll.
                        if (frame.getClassName().endsWith("HeapAnalyzerServer") && frame.getMethodName().equals("main")) {
                            return false;
                        }
                    }
                }
                return connected;
            }
        });
        // Later tests look up classes in this loaded tree, so the dump must be open before any of
        // them runs.
        openDump();
    }

    static void openDump() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                sFrame.openHprofFile(sDump);
            }
        });
        waitFor("the class tree", new Callable<TreeNode>() {
            public TreeNode call() {
                // The tree is taken as filled only once the controls are enabled again, because a
                // half-built model can already hold some leaves.
                return sPanel.mControlEnable ? leaf(NODE) : null;
            }
        });
    }

    @Before
    public void closeTheTabs() throws Exception {
        waitFor("the controls", new Callable<Boolean>() {
            public Boolean call() {
                // Removing the tabs and resetting the query name on each poll also clears whatever
                // a task from the previous test adds before the controls come back on.
                sPanel.tabbedPane.removeAll();
                sPanel.updateOqlName("OQL");
                return sPanel.mControlEnable;
            }
        });
    }

    static JTree tree() {
        // Taken to be the class tree, since it is the first JTree found under the content panel.
        return findAll(sPanel.contentPanel, JTree.class).get(0);
    }

    static DefaultMutableTreeNode leaf(String prefix) {
        Object root = tree().getModel().getRoot();
        // Before any dump is loaded the model has no root, and waitFor callers need null here to
        // keep polling.
        if (root == null) {
            return null;
        }
        // Depth-first, the first leaf whose text starts with the prefix wins, so a prefix such as
        // "String[" matches the String array class rather than String.
        for (Enumeration e = ((DefaultMutableTreeNode) root).depthFirstEnumeration(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node.isLeaf() && node.toString().startsWith(prefix)) {
                return node;
            }
        }
        return null;
    }

    static Component waitForTab(final String title) throws Exception {
        return waitFor("tab " + title, new Callable<Component>() {
            public Component call() {
                // getTabByTitle returns a negative index when no tab has that exact title.
                int index = sPanel.getTabByTitle(title);
                return index < 0 ? null : sPanel.tabbedPane.getComponentAt(index);
            }
        });
    }

    static JTable waitForTable(final String titleStart) throws Exception {
        return waitFor("table " + titleStart, new Callable<JTable>() {
            public JTable call() {
                for (int i = 0; i < sPanel.tabbedPane.getTabCount(); i++) {
                    // Unlike waitForTab this matches titles by their start, and the tab found is
                    // cast to JTablePane.
                    if (sPanel.tabbedPane.getTitleAt(i).startsWith(titleStart)) {
                        return ((JTablePane) sPanel.tabbedPane.getComponentAt(i)).mTable;
                    }
                }
                return null;
            }
        });
    }

    static String html(Component tab) {
        return findAll(tab, JTextPane.class).get(0).getText();
    }

    /** Selects the Node class in the tree and opens its menu. */
    static void classMenu() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Selecting the node first means the menu acts on Node; clicking 5 pixels inside
                // the row's bounds makes the right click land on that row.
                TreePath path = new TreePath(leaf(NODE).getPath());
                tree().setSelectionPath(path);
                Rectangle bounds = tree().getPathBounds(path);
                sPanel.showClassTreeMenu(rightClick(tree(), bounds.x + 5, bounds.y + 5));
            }
        });
    }

    /** Lists the Node instances from the class tree menu and returns their table. */
    static JTable nodeInstances() throws Exception {
        classMenu();
        clickMenu("List Instances");
        // The table's tab title begins with the class name that the instance list shows.
        return waitForTable("Instances of HeapFixture$Node");
    }

    static Frame waitForFrame(final String titleStart) throws Exception {
        return waitFor("window " + titleStart, new Callable<Frame>() {
            public Frame call() {
                for (Frame frame : Frame.getFrames()) {
                    // Only showing frames count, so a window disposed earlier with the same title
                    // is not picked up again.
                    if (frame.isShowing() && frame.getTitle().startsWith(titleStart)) {
                        return frame;
                    }
                }
                return null;
            }
        });
    }

    @Test
    public void openingADumpFillsTheClassTreeAndTheRecentFiles() throws Exception {
        DefaultMutableTreeNode node = onEdt(new Callable<DefaultMutableTreeNode>() {
            public DefaultMutableTreeNode call() {
                return leaf(NODE);
            }
        });
        // Two Node instances exist, HELD and the softly held one; the SubNode is a class of its
        // own and is not counted here.
        assertTrue(node.toString(), node.toString().matches("HeapFixture\\$Node\\[0x[0-9a-f]+\\]\\(2\\)"));
        // The leaf sits under a node named for the last part of its package.
        assertEquals("heapAnalyzer", node.getParent().toString());
        assertNotNull(leaf("Object[]"));
        assertTrue(sFrame.getTitle().endsWith(new File(sDump).getName()));

        onEdt(new Runnable() {
            public void run() {
                // Selecting and then deselecting the recent files menu fires its menu events,
                // after which the item for the dump file is looked up.
                sFrame.menuRecentFiles.setSelected(true);
                sFrame.menuRecentFiles.setSelected(false);
                javax.swing.JMenuItem recent = button(sFrame.menuRecentFiles, javax.swing.JMenuItem.class, new File(sDump).getName());
                recent.doClick(0);
                // A second open while the first is pending is ignored and leaves the controls off.
                recent.doClick(0);
                // Both clicks run in one event-thread task, so the controls are checked before the
                // first reload has finished.
                assertFalse(sPanel.mControlEnable);
            }
        });
        waitFor("the reload", new Callable<TreeNode>() {
            public TreeNode call() {
                return sPanel.mControlEnable ? leaf(NODE) : null;
            }
        });
    }
    @Test
    public void theFilterKeepsTheMatchingClassesHighlightedAndAnEmptyOneRestores() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // The filter is matched ignoring case, so this lower-case text keeps only the
                // SubNode class.
                sPanel.textFilter.setText("heapfixture$sub");
                button(sPanel.contentPanel, JButton.class, "Filter").doClick(0);
            }
        });
        String text = onEdt(new Callable<String>() {
            public String call() {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree().getModel().getRoot();
                assertEquals("Filter", root.toString());
                assertEquals(1, root.getLeafCount());
                DefaultMutableTreeNode sub = leaf("HeapFixture$SubNode");
                Component cell = tree().getCellRenderer().getTreeCellRendererComponent(tree(), sub, false, false, true, 0, false);
                return findAll(cell, JTextPane.class).get(0).getText();
            }
        });
        // The marked span keeps the class name's own case even though the match was made on
        // lower-case text.
        assertTrue(text, text.contains("background-color") && text.contains("HeapFixture$Sub</span>"));

        onEdt(new Runnable() {
            public void run() {
                // A "regex:" filter is a pattern, so both Node and SubNode match and two leaves
                // stay.
                sPanel.filterClassTree("regex:.*HeapFixture\\$(Sub)?Node.*");
                assertEquals(2, ((DefaultMutableTreeNode) tree().getModel().getRoot()).getLeafCount());
                Component cell = tree().getCellRenderer().getTreeCellRendererComponent(tree(), leaf("HeapFixture$SubNode"), false, false, true, 0, false);
                assertTrue(findAll(cell, JTextPane.class).get(0).getText().contains("</span>"));
                // An empty filter brings back the full tree with its root hidden.
                sPanel.filterClassTree("");
                assertFalse(tree().isRootVisible());
                assertNotNull(leaf("String["));
            }
        });
    }

    @Test
    public void theClassMenuListsInstancesShowsClassInfoAndHidesPlatformClasses() throws Exception {
        // A double-click on a class searches off the event thread, so the window goes on answering.
        onEdt(new Runnable() {
            public void run() {
                tree().setSelectionPath(new TreePath(leaf(NODE).getPath()));
                // The search runs off the event thread, so right after the call, still in the same
                // event-thread task, no tab exists yet.
                sPanel.classTreeViewCurrentClass();
                assertEquals(0, sPanel.tabbedPane.getTabCount());
            }
        });
        assertEquals(2, waitForTable("Instances of HeapFixture$Node").getRowCount());
        classMenu();
        clickMenu("List Instances with Subclasses");
        waitFor("three rows", new Callable<Boolean>() {
            public Boolean call() {
                // The second tab lists the two Node instances plus the one SubNode.
                return sPanel.tabbedPane.getTabCount() == 2 && waitForTableNow(1).getRowCount() == 3;
            }
        });
        classMenu();
        clickMenu("Class Info");
        // getIdAddress takes the class id out of the leaf's text, and the Class Info tab is titled
        // with it.
        String classId = sPanel.getIdAddress(leaf(NODE).toString());
        assertTrue(html(waitForTab("class " + classId)).contains("Instances: 2"));

        classMenu();
        // Clicking this item while platform classes are shown hides them; the wait checks that
        // String[ is gone while Node stays.
        clickMenu("Show Platform Classes");
        waitFor("the tree without platform classes", new Callable<Boolean>() {
            public Boolean call() {
                return leaf("String[") == null && leaf(NODE) != null;
            }
        });
        // The setting is turned back on and the classes reloaded, because later tests look up
        // String[ in the tree.
        sPanel.mShowPlatformClasses = true;
        sPanel.loadClasses();
        waitFor("the platform classes", new Callable<TreeNode>() {
            public TreeNode call() {
                return leaf("String[");
            }
        });
    }

    static JTable waitForTableNow(int index) {
        return ((JTablePane) sPanel.tabbedPane.getComponentAt(index)).mTable;
    }

    @Test
    public void aQueryRunsIntoAnHtmlTabWhoseLinksOpenTheirPages() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                sFrame.setTextOql("select n from com.lanbevan.script.apps.heapAnalyzer.HeapFixture$Node n");
                button(sPanel.contentPanel, JButton.class, "Execute").doClick(0);
            }
        });
        String page = html(waitForTab("OQL"));
        // This keeps only the first object link's id, so a page with href="object/0x7f1" gives
        // "0x7f1"; a page without any such link would be left whole.
        String id = page.replaceAll("(?s).*?href=\"object/(0x[0-9a-f]+)\".*", "$1");
        onEdt(new Runnable() {
            public void run() {
                sPanel.handlerLinkCommand("object/" + id);
            }
        });
        // Link commands open tabs titled "html:" plus the command and id in lower case, so
        // allRoots below becomes "html:allroots".
        String object = html(waitForTab("html:object " + id));
        assertTrue(object, object.contains("roots/" + id));
        String classId = object.replaceAll("(?s).*?href=\"class/(0x[0-9a-f]+)\".*", "$1");
        onEdt(new Runnable() {
            public void run() {
                sPanel.handlerLinkCommand("instances/" + classId);
                sPanel.handlerLinkCommand("allRoots/" + id);
            }
        });
        assertTrue(html(waitForTab("html:instances " + classId)).contains(id));
        String roots = html(waitForTab("html:allroots " + id));
        // The roots page for this object must link back to it and must not report that no root
        // path exists.
        assertTrue(roots, roots.contains("object/" + id) && !roots.contains("No root path"));

        // Clicking the Name label renames the query, and the next run's tab.
        final JLabel name = onEdt(new Callable<JLabel>() {
            public JLabel call() {
                for (JLabel label : findAll(sPanel.contentPanel, JLabel.class)) {
                    if ("Name:OQL".equals(label.getText())) {
                        return label;
                    }
                }
                return null;
            }
        });
        // The press opens an input dialog that blocks until answered, so it is posted with
        // invokeLater and answered from this thread by answerInput.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                name.dispatchEvent(new MouseEvent(name, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
            }
        });
        answerInput("Nodes");
        waitFor("the new name", new Callable<Boolean>() {
            public Boolean call() {
                return "Name:Nodes".equals(name.getText());
            }
        });
        onEdt(new Runnable() {
            public void run() {
                button(sPanel.contentPanel, JButton.class, "Execute").doClick(0);
            }
        });
        // The run after the rename opens its tab under the new name.
        waitForTab("Nodes");
    }

    @Test
    public void aBangLineGoesToTheRegisteredScriptHandler() throws Exception {
        final List<Object> heard = new ArrayList<>();
        onEdt(new Runnable() {
            public void run() {
                sPanel.setupScriptHandler("hello", new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        heard.add(e.getActionCommand());
                        heard.add(e.getSource());
                    }
                });
                // The first line, after "!", names the handler. Each later line becomes a map:
                // "key:value" gives {key=value}, and a line with no colon gives {=plain}, an empty
                // key.
                sFrame.setTextOql("!hello\nkey:value\nplain");
                button(sPanel.contentPanel, JButton.class, "Execute").doClick(0);
            }
        });
        assertEquals("hello", heard.get(0));
        // The event's source is the list of parsed line maps.
        assertEquals("[{key=value}, {=plain}]", heard.get(1).toString());
        // A line that goes to a script handler runs no query, so no tab opens.
        assertEquals(0, sPanel.tabbedPane.getTabCount());
        sPanel.setupScriptHandler("hello", null);
        // Once the handler is removed, no handler runs and the call returns false.
        assertFalse(sPanel.execScriptHandler());
    }

    @Test
    public void theMoreMenuSearchesStringsAndFields() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                sPanel.showOqlMoreMenu(rightClick(sPanel.textOql, 5, 5));
            }
        });
        clickMenu("Search String");
        // The text is a part of "fixture-sub", so the search matches on a part of a string and not
        // only on the whole string.
        answerInput("fixture-su");
        JTable strings = waitForTable("OQL");
        waitFor("the strings", new Callable<Boolean>() {
            public Boolean call() {
                // The table tab appears before its rows are all in, so the row count is read only
                // after the controls are back on.
                return sPanel.mControlEnable;
            }
        });
        // The literal and the String made from it.
        assertEquals(2, strings.getRowCount());
        assertTrue(strings.getValueAt(0, 0).toString().startsWith("java.lang.String@0x"));

        onEdt(new Runnable() {
            public void run() {
                sPanel.showOqlMoreMenu(rightClick(sPanel.textOql, 5, 5));
            }
        });
        clickMenu("Search Field");
        answerInput("any");
        waitFor("the field table", new Callable<Boolean>() {
            public Boolean call() {
                // The field search is taken as done once its table is the second tab.
                return sPanel.tabbedPane.getTabCount() == 2;
            }
        });
    }

    @Test
    public void theInstanceTableAddsColumnsRemovesRowsAndCleansInstancesWithoutRootPaths() throws Exception {
        final JTable table = nodeInstances();
        final JInstanceTablePane pane = (JInstanceTablePane) sPanel.tabbedPane.getComponentAt(0);
        onEdt(new Runnable() {
            public void run() {
                table.selectAll();
                pane.showInstanceTableMenu(table, rightClick(table, 5, 5));
            }
        });
        clickMenu("Add Size");
        waitFor("the size column", new Callable<Boolean>() {
            public Boolean call() {
                // The added column holds an Integer size for each row.
                return table.getColumnCount() == 2 && table.getValueAt(0, 1) instanceof Integer;
            }
        });

        // The Root Path setting reaches the server: with weak references the softly held Node stays.
        MainFrame.mRootPathWithWeakReference = true;
        onEdt(new Runnable() {
            public void run() {
                pane.showInstanceTableMenu(table, rightClick(table, 5, 5));
            }
        });
        clickMenu("Clean Instances without Root Paths");
        // The check runs on the window's task thread and then removes rows on the Swing thread.
        onEdt(new Runnable() {
            public void run() {
            }
        });
        // Waiting on an empty task that is submitted after the check lets the check finish first,
        // as the test relies on. The following onEdt then runs after the row removals the check
        // posted to the event thread.
        MainFrame.mTaskExecutor.submit(new Runnable() {
            public void run() {
            }
        }).get();
        onEdt(new Runnable() {
            public void run() {
                assertTrue(table.isEnabled());
                // With weak references counted as root paths, both Node rows stay.
                assertEquals(2, table.getRowCount());
            }
        });
        // Without them, the Node held only through a SoftReference has no root path and its row is
        // removed.
        MainFrame.mRootPathWithWeakReference = false;
        onEdt(new Runnable() {
            public void run() {
                pane.showInstanceTableMenu(table, rightClick(table, 5, 5));
            }
        });
        clickMenu("Clean Instances without Root Paths");
        waitFor("one row", new Callable<Boolean>() {
            public Boolean call() {
                return table.getRowCount() == 1;
            }
        });

        onEdt(new Runnable() {
            public void run() {
                // Selecting all rows makes Root Paths run for the one Node left.
                table.selectAll();
                pane.showInstanceTableMenu(table, rightClick(table, 5, 5));
            }
        });
        clickMenu("Root Paths");
        Frame rootPaths = waitForFrame("Root Path:");
        final JTree pathTree = findAll(rootPaths, JTree.class).get(0);
        waitFor("the root path", new Callable<Boolean>() {
            public Boolean call() {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) pathTree.getModel().getRoot();
                // The wait ends once the tree is enabled and its first leaf text starts with "*".
                return pathTree.isEnabled() && root.getChildCount() > 0 && root.getFirstLeaf().toString().startsWith("*");
            }
        });
        onEdt(new Runnable() {
            public void run() {
                pathTree.setSelectionRow(0);
                ((JTreeViewFrame) rootPaths).showTreeViewMenu(rightClick(pathTree, 5, 5));
            }
        });
        clickMenu("Top Down View");
        // The top-down view opens in a window of its own, which is closed at once.
        waitForFrame("Root Path(TopDown):").dispose();

        onEdt(new Runnable() {
            public void run() {
                pane.showInstanceTableMenu(table, rightClick(table, 5, 5));
            }
        });
        // All rows are still selected from before, so every row goes.
        clickMenu("Remove Selected Rows");
        waitFor("no rows", new Callable<Boolean>() {
            public Boolean call() {
                return table.getRowCount() == 0;
            }
        });
    }

    @Test
    public void theSearchBarSelectsAndHighlightsTheNextMatch() throws Exception {
        final JTable table = nodeInstances();
        final JTablePane pane = (JTablePane) sPanel.tabbedPane.getComponentAt(0);
        final String second = onEdt(new Callable<String>() {
            public String call() {
                // Row 1's text is read before row 0 is cleared, since the search below looks for
                // it.
                return table.getValueAt(1, 0).toString();
            }
        });
        onEdt(new Runnable() {
            public void run() {
                // A row without a value has a null cell, which the search passes over.
                table.setValueAt(null, 0, 0);
                // Only the part from "@" on, such as "@0x1f" from "…Node@0x1f", is searched, so
                // the match is part of the cell's text.
                findAll(pane, JTextField.class).get(0).setText(second.substring(second.indexOf("@")));
                button(pane, JButton.class, "Next").doClick(0);
                assertEquals(1, table.getSelectedRow());
                // The renderer is asked for an unselected cell, because a selected cell keeps the
                // selection colour instead of the yellow.
                Component cell = table.getCellRenderer(1, 0).getTableCellRendererComponent(table, second, false, false, 1, 0);
                assertEquals(HighlightTableCellRender.HIGHLIGHT_COLOR, cell.getBackground());
            }
        });
    }

    @Test
    public void aSavedTableOpensAgainFromTheFileAndTheRecentFiles() throws Exception {
        final JTable table = nodeInstances();
        final JInstanceTablePane pane = (JInstanceTablePane) sPanel.tabbedPane.getComponentAt(0);
        final File file = File.createTempFile("instances", ".tbl");
        file.delete();
        file.deleteOnExit();
        onEdt(new Runnable() {
            public void run() {
                // An estimated retained size, as Add Retained Size with a check limit fills in.
                table.setValueAt(new MainPanel.RetainedSizeNode(">=16"), 0, 0);
                pane.showInstanceTableMenu(table, rightClick(table, 5, 5));
            }
        });
        clickMenu("Save Table");
        // chooseFile answers the modal save dialog that the menu item opens.
        chooseFile(file);
        waitFor("the saved table", new Callable<Boolean>() {
            public Boolean call() {
                return file.length() > 0;
            }
        });
        onEdt(new Runnable() {
            public void run() {
                sPanel.tabbedPane.removeAll();
                sPanel.openTableFile(file.getAbsolutePath());
                // Opening the saved file brings back the two Node rows under the saved table's
                // title.
                assertEquals(2, waitForTableNow(0).getRowCount());
                assertTrue(sPanel.tabbedPane.getTitleAt(0).startsWith("Instances of HeapFixture$Node"));
                assertEquals(sPanel.tabbedPane.getTitleAt(0), ((JTablePane) sPanel.tabbedPane.getComponentAt(0)).mTitle);
                sFrame.menuRecentFiles.setSelected(true);
                sFrame.menuRecentFiles.setSelected(false);
                // After the menu events fire, the newest recent file, this table, is item 0 and
                // opens it as a second tab.
                sFrame.menuRecentFiles.getItem(0).doClick(0);
                assertEquals(2, sPanel.tabbedPane.getTabCount());
            }
        });
    }

    @Test
    public void theClassTableListsTheInstancesOfItsClasses() throws Exception {
        final JTable table = onEdt(new Callable<JTable>() {
            public JTable call() {
                Vector<Vector<Object>> rows = new Vector<>();
                rows.add(new Vector<Object>(java.util.Arrays.asList((Object) leaf(NODE).toString(), 2)));
                // One row holds the Node class's tree text and its count; List Instances takes the
                // class from the selected rows.
                return sPanel.showClassTable("Classes", rows, new Vector<>(Collections.singletonList("count")));
            }
        });
        final JClassTablePane pane = (JClassTablePane) sPanel.tabbedPane.getComponentAt(0);
        onEdt(new Runnable() {
            public void run() {
                table.selectAll();
                pane.showClassTableMenu(table, rightClick(table, 5, 5));
            }
        });
        clickMenu("List Instances");
        assertEquals(2, waitForTable("Instances of").getRowCount());
    }

    @Test
    public void aVariableFrameLoadsFieldsOnExpansionAndHighlightsWhatIsAskedFor() throws Exception {
        final String held = onEdt(new Callable<String>() {
            public String call() throws Exception {
                JTable table = nodeInstancesNow();
                for (int i = 0; i < table.getRowCount(); i++) {
                    String id = table.getValueAt(i, 0).toString();
                    // Only a Node whose weak field points to a java object passes, which in the
                    // fixture is HELD; the call waits at most 5000 for the reply.
                    if (sFrame.syncIpc(sFrame.mClientId, "variableOfInstances", variable(id, "weak"), 5000).toString().contains("=java")) {
                        return id;
                    }
                }
                return null;
            }
        });
        final JTreeViewFrame frame = onEdt(new Callable<JTreeViewFrame>() {
            public JTreeViewFrame call() {
                // JVariableFrame.main returns the frame it opens for this instance.
                return JVariableFrame.main(held, sFrame, false);
            }
        });
        onEdt(new Runnable() {
            public void run() {
                // Expanding the first row is what loads that instance's fields.
                frame.mTree.expandRow(0);
            }
        });
        final DefaultMutableTreeNode count = waitFor("the fields", new Callable<DefaultMutableTreeNode>() {
            public DefaultMutableTreeNode call() {
                DefaultMutableTreeNode first = (DefaultMutableTreeNode) frame.mRootNode.getChildAt(0);
                for (int i = 0; i < first.getChildCount(); i++) {
                    if (first.getChildAt(i).toString().equals("count=42")) {
                        return (DefaultMutableTreeNode) first.getChildAt(i);
                    }
                }
                return null;
            }
        });
        // A long field has no fields of its own, so its node allows no children.
        assertFalse(count.getAllowsChildren());
        // With nothing selected, the items that act on the selection do nothing.
        for (String item : new String[]{"View Instances", "Root Paths", "View References", "View", "Copy", "Copy Address", "Copy Path"}) {
            onEdt(new Runnable() {
                public void run() {
                    frame.mTree.clearSelection();
                    frame.showTreeViewMenu(rightClick(frame.mTree, 5, 5));
                }
            });
            // clickMenuNow clicks each item at once; with no selection none of them opens
            // anything.
            clickMenuNow(item);
        }
        // Expand one level more keeps the fields already loaded and loads those of the next level.
        final DefaultMutableTreeNode top = (DefaultMutableTreeNode) frame.mRootNode.getChildAt(0);
        onEdt(new Runnable() {
            public void run() {
                frame.mTree.setSelectionRow(0);
                frame.showTreeViewMenu(rightClick(frame.mTree, 5, 5));
            }
        });
        clickMenu("Expand");
        // The input asks how many levels to expand; "1" expands one level below the selected
        // instance.
        answerInput("1");
        waitFor("the next level", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < top.getChildCount(); i++) {
                    TreeNode child = top.getChildAt(i);
                    if (child.getChildCount() > 0 && frame.mTree.isExpanded(new TreePath(((DefaultMutableTreeNode) child).getPath()))) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The count node still hangs under the same parent, so the fields already loaded were kept
        // and not rebuilt.
        assertEquals(top, count.getParent());
        onEdt(new Runnable() {
            public void run() {
                frame.mTextFilter.setText("count");
                button(frame, JButton.class, "Highlight").doClick(0);
                Component cell = frame.mTree.getCellRenderer().getTreeCellRendererComponent(frame.mTree, count, false, false, true, 1, false);
                assertTrue(findAll(cell, JTextPane.class).get(0).getText().contains("count</span>"));
                // F2 marks the selected node's id wherever it stands.
                frame.mTree.setSelectionRow(0);
                // toggleHighlightId marks the id of the selected top node, and the check below
                // finds it marked in that node's text.
                frame.toggleHighlightId();
                DefaultMutableTreeNode top = (DefaultMutableTreeNode) frame.mRootNode.getChildAt(0);
                cell = frame.mTree.getCellRenderer().getTreeCellRendererComponent(frame.mTree, top, true, true, false, 0, false);
                assertTrue(findAll(cell, JTextPane.class).get(0).getText().contains(sFrame.getIdAddress(held) + "</span>"));
                frame.dispose();
                // View shows a value, which switches between decimal and hex.
                InstanceValueFrame value = InstanceValueFrame.main(sFrame, count.toString());
                button(value, JButton.class, "Switch Decimal/Hex").doClick(0);
                // The long 42 shown in hex is 0x2a, and a second switch turns it back to 42.
                assertEquals("0x2a", value.mInstanceDetailForm.textAreaDetail.getText());
                button(value, JButton.class, "Switch Decimal/Hex").doClick(0);
                assertEquals("42", value.mInstanceDetailForm.textAreaDetail.getText());
                value.mInstanceDetailForm.textAreaDetail.setText("2.5 70000000000");
                button(value, JButton.class, "Switch Decimal/Hex").doClick(0);
                // Each number is switched on its own: 2.5 is not a whole number and stays, while
                // 70000000000 becomes 0x104c533c00.
                assertEquals("2.5 0x104c533c00", value.mInstanceDetailForm.textAreaDetail.getText());
                value.dispose();
            }
        });
    }

    @Test
    public void theReferenceTreeMarksAnObjectItShowedBefore() throws Exception {
        HashMap<String, Object> paras = new HashMap<>();
        paras.put("class", sPanel.getIdAddress(leaf("HeapFixture$SubNode").toString()));
        paras.put("withDisplay", true);
        // The first row of the search result is the one SubNode instance, shown as text with its
        // id.
        String sub = ((Vector<Vector<Object>>) sFrame.syncIpc(sFrame.mClientId, "searchInstances", paras, -1)).get(0).get(0).toString();
        // HELD holds the SubNode through next and through its items array.
        JReferenceFrame.ReferenceHandler references = new JReferenceFrame.ReferenceHandler(sFrame);
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(sub);
        references.expandNodeHandler(node, null);
        // The two children are HELD, through next, and the items array.
        assertEquals(2, node.getChildCount());
        // Expand keeps the children already loaded, unmarked.
        references.expandNode(node, null, 0);
        // Expanding again keeps the loaded children as they were, so none gets the "--" mark.
        assertFalse(node.getChildAt(0).toString(), node.getChildAt(0).toString().startsWith("--"));
        // The array child is the one whose text contains "Object", so its index is picked by that
        // text.
        DefaultMutableTreeNode array = (DefaultMutableTreeNode) node.getChildAt(node.getChildAt(0).toString().contains("Object") ? 0 : 1);
        references.expandNodeHandler(array, null);
        // The array is referenced by HELD, which the tree showed above, so that child is marked
        // with "--".
        assertTrue(array.getChildAt(0).toString(), array.getChildAt(0).toString().startsWith("--"));
    }

    @Test
    public void rootPathsShowAnObjectWithoutAReplyAndMergeOnlyChainsThatDoNotBranch() throws Exception {
        // An unknown client gets no reply: the object is shown alone.
        String clientId = sFrame.mClientId;
        // With this client id no reply comes back, so the root path frame shows only the object.
        sFrame.mClientId = "nobody";
        final JTreeViewFrame frame = onEdt(new Callable<JTreeViewFrame>() {
            public JTreeViewFrame call() {
                return JRootPathFrame.main("0x1", sFrame);
            }
        });
        // Waiting on an empty task lets the frame's request finish before the real client id is
        // put back.
        MainFrame.mTaskExecutor.submit(new Runnable() {
            public void run() {
            }
        }).get();
        sFrame.mClientId = clientId;
        waitFor("the object alone", new Callable<Boolean>() {
            public Boolean call() {
                return frame.mTree.isEnabled() && "0x1".equals(((DefaultMutableTreeNode) frame.mTree.getModel().getRoot()).getFirstLeaf().toString());
            }
        });
        frame.dispose();

        // Top down, A -> C branches to E and F, while B -> C -> E is a single chain: both stay.
        JRootPathFrameHandler paths = new JRootPathFrameHandler(new ArrayList<String>(), sFrame);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // Nodes are linked by index in parents: A and B are top nodes, each has its own C, A's C
        // has E and F, and B's C has E.
        String[] names = {"A@0x1", "B@0x2", "C@0x3", "C@0x3", "E@0x5", "F@0x6", "E@0x5"};
        int[] parents = {-1, -1, 0, 1, 2, 2, 3};
        DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[names.length];
        for (int i = 0; i < names.length; i++) {
            nodes[i] = new DefaultMutableTreeNode(paths.new Node(names[i]));
            (parents[i] < 0 ? root : nodes[parents[i]]).add(nodes[i]);
        }
        paths.mergeSingleChain(root);
        // B -> C -> E never branches and merges into one node, while A's chain splits at C and
        // keeps its shape; this leaves 2 top nodes and the leaves E, F and the merged chain, so 3
        // in all.
        assertEquals(2, root.getChildCount());
        assertEquals(3, root.getLeafCount());
    }

    static JTable nodeInstancesNow() throws Exception {
        HashMap<String, Object> paras = new HashMap<>();
        paras.put("class", sPanel.getIdAddress(leaf(NODE).toString()));
        paras.put("withDisplay", true);
        // The instances come straight from the server through searchInstances, with the class id
        // taken from the tree, and open in a tab titled "Nodes".
        return sPanel.showInstanceTable("Nodes", (Vector<Vector<Object>>) sFrame.syncIpc(sFrame.mClientId, "searchInstances", paras, -1), true);
    }

    static HashMap<String, Object> variable(String id, String path) {
        HashMap<String, Object> paras = new HashMap<>();
        // The server call takes a list of instance ids and the field path to read from each.
        paras.put("instances", new Vector<>(Collections.singletonList(id)));
        paras.put("variablePath", path);
        return paras;
    }

    @Test
    public void settingsChangeOnOkOnly() throws Exception {
        final boolean before = MainFrame.mReferenceWithWeakReference;
        for (final String close : new String[]{" Cancel ", " OK "}) {
            // Setting.main opens a modal dialog, so it is posted with invokeLater and driven
            // through the dialog found by dialogWith.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Setting.main(sFrame, null);
                }
            });
            final JCheckBox check = dialogWith(JCheckBox.class);
            onEdt(new Runnable() {
                public void run() {
                    java.awt.Window dialog = javax.swing.SwingUtilities.getWindowAncestor(check);
                    List<JCheckBox> boxes = findAll(dialog, JCheckBox.class);
                    assertEquals(6, boxes.size());
                    // The sixth check box is the one the assertion ties to the weak reference
                    // setting for references; each pass flips it.
                    boxes.get(5).doClick(0);
                    button(dialog, JButton.class, close).doClick(0);
                }
            });
            // Cancel leaves the setting as it was, and OK stores the flip.
            assertEquals(close.equals(" OK ") != before, MainFrame.mReferenceWithWeakReference);
        }
        // The setting is put back for the tests that follow.
        MainFrame.mReferenceWithWeakReference = before;
    }

    @Test
    public void theTabMenuClosesTabsAroundTheOneClicked() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                for (String title : new String[]{"a", "b", "c", "d", "e"}) {
                    sPanel.showHtmlPane(title, title);
                }
            }
        });
        // Each step gives a tab index, a menu item and the titles left. Close Right on "c" leaves
        // abc, Close Left on "b" leaves bc, Close on "b" leaves c, and Close All leaves nothing.
        for (final String[] step : new String[][]{{"2", "Close Right", "abc"}, {"1", "Close Left", "bc"}, {"0", "Close", "c"}, {"0", "Close All", ""}}) {
            onEdt(new Runnable() {
                public void run() {
                    // Each right click lands 3 pixels inside the tab's bounds so the menu acts on
                    // that tab.
                    Rectangle tab = sPanel.tabbedPane.getBoundsAt(Integer.parseInt(step[0]));
                    sPanel.showTabMenu(rightClick(sPanel.tabbedPane, tab.x + 3, tab.y + 3));
                }
            });
            clickMenu(step[1]);
            waitFor(step[1], new Callable<Boolean>() {
                public Boolean call() {
                    StringBuilder titles = new StringBuilder();
                    for (int i = 0; i < sPanel.tabbedPane.getTabCount(); i++) {
                        titles.append(sPanel.tabbedPane.getTitleAt(i));
                    }
                    return titles.toString().equals(step[2]);
                }
            });
        }
    }

    @Test
    public void theCallsForTheHostShowTablesAndReadAndSetTheQuery() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                sFrame.setTextOql("select 1");
                assertEquals("select 1", sFrame.getTextOql());
                HashMap<String, Object> values = new HashMap<>();
                values.put("0x1", "one");
                // Values come from a map keyed by id; an id with no entry, here 0x2, gets an empty
                // cell.
                JTable table = sPanel.showInstanceTable("Host", new Vector<>(java.util.Arrays.asList("0x1", "0x2")),
                        new ArrayList<>(Collections.singletonList(values)), new Vector<>(Collections.singletonList("value")));
                assertEquals("one", table.getValueAt(0, 1));
                assertEquals("", table.getValueAt(1, 1));
            }
        });
        File file = File.createTempFile("host", ".tbl");
        file.delete();
        file.deleteOnExit();
        // saveTable opens a modal file dialog, so it runs later on the event thread while
        // chooseFile answers it from here.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                sPanel.saveTable();
            }
        });
        chooseFile(file);
        waitFor("the file", new Callable<Boolean>() {
            public Boolean call() {
                return file.length() > 0;
            }
        });
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                sPanel.openTable();
            }
        });
        chooseFile(file);
        waitFor("the second table", new Callable<Boolean>() {
            public Boolean call() {
                // The opened table is the second tab and has the saved title.
                return sPanel.tabbedPane.getTabCount() == 2 && "Host".equals(sPanel.tabbedPane.getTitleAt(1));
            }
        });
    }
}
