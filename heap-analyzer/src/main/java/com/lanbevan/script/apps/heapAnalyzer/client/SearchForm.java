/*
 * Builds a one-row find bar with a close icon, a query field, and Next and Previous buttons, and
 * reports every user action to the single ActionListener passed in. Next and Previous pass on the
 * button's own ActionEvent with its source swapped for the typed text, so the listener reads the
 * query from getSource() and the direction from the action command. Closing, by icon click or
 * Escape, hides the panel first and then sends an event whose command is "close". showSearch makes
 * the panel visible again and moves focus into the field.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SearchForm {
    private JTextField textField;
    private JButton btnNext;
    private JButton btnPrev;
    public JPanel contentPanel;
    private JLabel labelClose;
    ActionListener mActionListener = null;

    public SearchForm(ActionListener actionListener) {
        mActionListener = actionListener;
        // Must run first: it creates every component that the lines below label and attach
        // listeners to, and before it they are all null.
        $$$setupUI$$$();

        btnNext.setText(MainFrame.bEnglish ? "Next" : "下一个");
        // The action command stays in English whatever the label language, so the listener can
        // branch on "Next" or "Previous" alone.
        btnNext.setActionCommand("Next");
        btnPrev.setText(MainFrame.bEnglish ? "Previous" : "前一个");
        btnPrev.setActionCommand("Previous");

        labelClose.setOpaque(true);

        labelClose.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                contentPanel.setVisible(false);
                // Closing is signalled with a synthetic event whose source is an empty string, id
                // 0 and command "close"; the panel is already hidden when the listener runs.
                actionListener.actionPerformed(new ActionEvent("", 0, "close"));
            }
        });

        btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Replaces the event source, normally the button, with the current query text; an
                // empty field gives an empty string rather than null.
                e.setSource(textField.getText());
                actionListener.actionPerformed(e);
            }
        });

        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter reuses the Next path through doClick, so it fires the same event with
                    // command "Next" and the text as source.
                    btnNext.doClick();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape does exactly what a click on the close icon does.
                    contentPanel.setVisible(false);
                    actionListener.actionPerformed(new ActionEvent("", 0, "close"));
                }
            }
        });

        btnPrev.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                e.setSource(textField.getText());
                actionListener.actionPerformed(e);
            }
        });
    }

    public void showSearch() {
        contentPanel.setVisible(true);
        // Focus is requested after the panel becomes visible, so typing goes straight into the
        // field.
        textField.requestFocus();
    }

    /**
     * Builds the form's components and layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPanel = new JPanel();
        // One row, five columns: 0 close icon, 1 query field, 2 Next, 3 Previous, and 4 a spacer
        // that takes the leftover width so the controls stay packed to the left.
        contentPanel.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final Spacer spacer1 = new Spacer();
        contentPanel.add(spacer1, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null, 0, false));
        textField = new JTextField();
        textField.setColumns(50);
        contentPanel.add(textField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        btnNext = new JButton();
        // Placeholder captions; the constructor replaces both with localized text.
        btnNext.setText("Button");
        contentPanel.add(btnNext, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnPrev = new JButton();
        btnPrev.setText("Button");
        contentPanel.add(btnPrev, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        labelClose = new JLabel();
        labelClose.setIcon(new ImageIcon(getClass().getResource("/com/lanbevan/script/apps/heapAnalyzer/images/close.png")));
        labelClose.setIconTextGap(0);
        labelClose.setText("");
        contentPanel.add(labelClose, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPanel;
    }
}
