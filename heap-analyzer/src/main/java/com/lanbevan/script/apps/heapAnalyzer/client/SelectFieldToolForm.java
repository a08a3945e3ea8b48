/*
 * Lays out a toolbar of three buttons, Input Field Path, Select and Close, under a full-width
 * separator, and labels them in English or Chinese according to MainFrame.bEnglish. No listeners
 * are attached here. The buttons and the panel are public so that the owning code wires the
 * actions and embeds contentPanel.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class SelectFieldToolForm {
    public JButton btnSelect;
    public JButton btnCancel;
    public JButton btnInputPath;
    public JPanel contentPanel;

    public SelectFieldToolForm() {
        $$$setupUI$$$();
        // Runs after $$$setupUI$$$ so the localized labels overwrite the "Button" placeholders set
        // there.
        btnSelect.setText(MainFrame.bEnglish ? "Select" : "选择");
        btnInputPath.setText(MainFrame.bEnglish ? "Input Field Path" : "输入字段路径");
        // The field is named btnCancel, but its caption is Close in both languages.
        btnCancel.setText(MainFrame.bEnglish ? "Close" : "关闭");
    }

    /**
     * Builds the form's components and layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPanel = new JPanel();
        // Two rows by six columns: row 0 holds the separator spanning all six columns. In row 1,
        // column 1 is Input Field Path, 3 is Select and 4 is Close, while the spacers in columns 2
        // and 5 absorb extra width so the input button sits apart from the Select/Close pair.
        // Column 0 stays empty.
        contentPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JSeparator separator1 = new JSeparator();
        contentPanel.add(separator1, new GridConstraints(0, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 6, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnSelect = new JButton();
        btnSelect.setText("Button");
        contentPanel.add(btnSelect, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnCancel = new JButton();
        btnCancel.setText("Button");
        contentPanel.add(btnCancel, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnInputPath = new JButton();
        btnInputPath.setText("Button");
        contentPanel.add(btnInputPath, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        contentPanel.add(spacer1, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        contentPanel.add(spacer2, new GridConstraints(1, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPanel;
    }
}
