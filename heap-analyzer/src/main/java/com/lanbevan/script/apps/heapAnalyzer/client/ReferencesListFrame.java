/*
 * Shows a name and its reference text in a separate window built from an InstanceDetailForm; the
 * constructor fills the form's name field and detail area.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.HeadlessException;

import javax.swing.JFrame;

public class ReferencesListFrame extends JFrame {
    InstanceDetailForm mInstanceDetailForm = null;

    public ReferencesListFrame(String name, String value) throws HeadlessException {
        mInstanceDetailForm = new InstanceDetailForm();
        mInstanceDetailForm.textName.setText(name);
        mInstanceDetailForm.textAreaDetail.setText(value);

        setContentPane(mInstanceDetailForm.contentPanel);
    }

    /**
     * The fixed 700 by 500 size set after pack replaces the packed size. The window is centered on
     * mainFrame, and its title follows MainFrame.bEnglish.
     */
    static ReferencesListFrame main(JFrame mainFrame, String strName, String strReferences) {
        ReferencesListFrame frame = new ReferencesListFrame(strName, strReferences);
        frame.setTitle((MainFrame.bEnglish ? "Linked References" : "关联引用"));
        frame.pack();
        frame.setSize(700, 500);
        frame.setLocationRelativeTo(mainFrame);
        frame.setVisible(true);
        return frame;
    }
}
