/*
 * A modal settings dialog that edits static MainFrame flags through checkboxes on three tabs: tree
 * view, root path and reference. The constructor copies the current flag values into the
 * checkboxes, and only onOK writes them back. After writing them, onOK asks the script handler to
 * save the configuration and tells the main frame to sync it to the server, then disposes. Cancel,
 * the window close box and Escape all dispose without touching the flags. The static main builds
 * the dialog, stores the owner frame, positions and shows it, and then blocks until the dialog
 * closes.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.lanbevan.script.GroovyHandler;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class Setting extends JDialog {
    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JTabbedPane tabbedPane;
    private JCheckBox chkRootPathSort;
    private JCheckBox chkTreeAutoHighlightId;
    private JCheckBox defaultTopDownViewCheckBox;
    private JCheckBox optimizePathCheckBox;
    private JCheckBox withWeakReferenceCheckBox;
    private JCheckBox referenceWithWeakReference;
    /**
     * Optional listener that onOK hands to GroovyHandler with the name "saveConfigure"; when it is
     * null the save step is skipped, but the server sync still runs.
     */
    ActionListener mScriptHandler;

    public Setting(ActionListener actionListener) {
        // The components must exist before setContentPane and the wiring below refer to them.
        $$$setupUI$$$();
        setContentPane(contentPane);
        setModal(true);
        // Pressing Enter anywhere in the dialog triggers OK, which commits the settings.
        getRootPane().setDefaultButton(buttonOK);

        mScriptHandler = actionListener;

        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        // Titles are set by index, which relies on $$$setupUI$$$ adding the Tree, RootPath and
        // Reference tabs in that order; reordering the tabs there would mislabel them here.
        tabbedPane.setTitleAt(0, MainFrame.bEnglish ? "TreeView" : "树视图");
        tabbedPane.setTitleAt(1, MainFrame.bEnglish ? "Root Path" : "Root路径");
        tabbedPane.setTitleAt(2, MainFrame.bEnglish ? "Reference" : "引用");

        // Each checkbox starts from its matching static MainFrame flag, so reopening the dialog
        // shows the values last committed.
        chkRootPathSort.setSelected(MainFrame.mRootPathSortItems);
        chkRootPathSort.setText(MainFrame.bEnglish ? "Sort Items" : "排序节点");
        chkTreeAutoHighlightId.setText(MainFrame.bEnglish ? "Auto Highlight Current Node" : "自动高亮当前节点");
        chkTreeAutoHighlightId.setSelected(MainFrame.mTreeViewAutoHighlight);

        defaultTopDownViewCheckBox.setText(MainFrame.bEnglish ? "Top Down View by Default" : "缺省从上而下视图");
        defaultTopDownViewCheckBox.setSelected(MainFrame.mRootPathDefaultTopDownView);

        optimizePathCheckBox.setText(MainFrame.bEnglish ? "Optimize Path by Default" : "缺省优化显示路径");
        optimizePathCheckBox.setSelected(MainFrame.mRootPathDefaultOptimizeDisplayPath);

        // This box sits on the Root Path tab and feeds mRootPathWithWeakReference.
        withWeakReferenceCheckBox.setText(MainFrame.bEnglish ? "With Weak Reference" : "检查弱引用");
        withWeakReferenceCheckBox.setSelected(MainFrame.mRootPathWithWeakReference);

        // It has the same caption as the box above but a different flag: this one sits on the
        // Reference tab and feeds mReferenceWithWeakReference.
        referenceWithWeakReference.setText(MainFrame.bEnglish ? "With Weak Reference" : "检查弱引用");
        referenceWithWeakReference.setSelected(MainFrame.mReferenceWithWeakReference);

        buttonOK.setText(MainFrame.bEnglish ? " OK " : "确定");
        buttonCancel.setText(MainFrame.bEnglish ? " Cancel " : "取消");

        // The default close behaviour is switched off so the window listener below sends the close
        // box through onCancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        // Escape works while focus is on any component inside the content pane, not only on the
        // pane itself.
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Copies all six checkboxes into MainFrame's static flags first, so the save handler and the
     * server sync that follow read the new values. The sync call needs mMainFrame, which main
     * assigns before the dialog is shown.
     */
    private void onOK() {
        MainFrame.mRootPathSortItems = chkRootPathSort.isSelected();
        MainFrame.mTreeViewAutoHighlight = chkTreeAutoHighlightId.isSelected();

        MainFrame.mRootPathDefaultTopDownView = defaultTopDownViewCheckBox.isSelected();
        MainFrame.mRootPathDefaultOptimizeDisplayPath = optimizePathCheckBox.isSelected();
        MainFrame.mRootPathWithWeakReference = withWeakReferenceCheckBox.isSelected();
        MainFrame.mReferenceWithWeakReference = referenceWithWeakReference.isSelected();
        if (mScriptHandler != null) {
            // Persisting is delegated by naming the "saveConfigure" handler on the script
            // listener.
            GroovyHandler.invokeHandler(mScriptHandler, "saveConfigure");
        }
        mMainFrame.syncConfigureToServer();
        // Disposing ends the blocking setVisible call in main.
        dispose();
    }

    /**
     * Discards the edits: the flags were never changed, so disposing is enough.
     */
    private void onCancel() {
        dispose();
    }

    public static void main(MainFrame mainFrame, ActionListener actionListener) {
        Setting dialog = new Setting(actionListener);
        dialog.setTitle(MainFrame.bEnglish ? "Setting" : "设置");
        // pack sizes the dialog from the 400 by 280 preferred size set on the content pane.
        dialog.pack();
        // Assigned before setVisible because setVisible on a modal dialog blocks, and OK can only
        // be pressed once the dialog is shown.
        dialog.mMainFrame = mainFrame;
        // Centres the dialog over the main frame.
        dialog.setLocationRelativeTo(mainFrame);
        dialog.setVisible(true);
    }

    MainFrame mMainFrame = null;

    /**
     * Builds the dialog's components and layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        // Two rows in one column with a 10-pixel margin: row 0 holds the tab pane and row 1 the
        // button bar.
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        contentPane.setPreferredSize(new Dimension(400, 280));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // Button bar row: a spacer in column 0 pushes the OK/Cancel panel to the right.
        contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        // The true argument makes both button columns the same width.
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 0, false));
        buttonOK = new JButton();
        buttonOK.setText("OK");
        panel2.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        buttonCancel = new JButton();
        buttonCancel.setText("Cancel");
        panel2.add(buttonCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 0, false));
        tabbedPane = new JTabbedPane();
        // The Dimension here is the tab pane's preferred size of 200 by 200.
        panel3.add(tabbedPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, new Dimension(200, 200), null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane.addTab("Tree", panel4);
        chkTreeAutoHighlightId = new JCheckBox();
        // Tab and checkbox captions set in this method are placeholders that the constructor
        // replaces with localized text.
        chkTreeAutoHighlightId.setText("Auto Highlight");
        panel4.add(chkTreeAutoHighlightId, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel4.add(spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        // Five rows: four checkboxes, then a vertical spacer in row 4 that keeps them packed at
        // the top.
        panel5.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane.addTab("RootPath", panel5);
        chkRootPathSort = new JCheckBox();
        chkRootPathSort.setText("Root Path Auto Sort");
        panel5.add(chkRootPathSort, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer3 = new Spacer();
        panel5.add(spacer3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null, 0, false));
        defaultTopDownViewCheckBox = new JCheckBox();
        defaultTopDownViewCheckBox.setText("Default Top Down View");
        panel5.add(defaultTopDownViewCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        optimizePathCheckBox = new JCheckBox();
        optimizePathCheckBox.setText("Optimize Path");
        panel5.add(optimizePathCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        withWeakReferenceCheckBox = new JCheckBox();
        withWeakReferenceCheckBox.setText("with weak reference");
        panel5.add(withWeakReferenceCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane.addTab("Reference", panel6);
        referenceWithWeakReference = new JCheckBox();
        referenceWithWeakReference.setText("With Weak Reference");
        panel6.add(referenceWithWeakReference, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer4 = new Spacer();
        panel6.add(spacer4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
