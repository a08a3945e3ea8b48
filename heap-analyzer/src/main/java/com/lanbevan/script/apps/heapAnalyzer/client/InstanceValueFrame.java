/*
 * Opens a window that shows one instance's text, with a name field above a detail area. The static
 * main splits the given string into name and value, builds the frame, titles it in the chosen
 * language, sizes it, centres it over the main frame and shows it.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.HeadlessException;

import javax.swing.JFrame;

public class InstanceValueFrame extends JFrame {
    InstanceDetailForm mInstanceDetailForm = null;
    public InstanceValueFrame(String name, String value) throws HeadlessException {
        mInstanceDetailForm = new InstanceDetailForm();
        mInstanceDetailForm.textName.setText(name);
        mInstanceDetailForm.textAreaDetail.setText(value);
        setContentPane(mInstanceDetailForm.contentPanel);
    }

    static InstanceValueFrame main(JFrame mainFrame, String instanceString) {
        String strName = "";
        String strValue = instanceString;
        // Splits at the first '=' only, so "a=b=c" gives name "a" and value "b=c"; with no '=' the
        // name stays empty and the whole string is the value.
        if (strValue.contains("=")) {
            strName = strValue.substring (0, strValue.indexOf("="));
            strValue = strValue.substring(strValue.indexOf("=") + 1);
        }
        InstanceValueFrame frame = new InstanceValueFrame(strName, strValue);
        frame.setTitle((MainFrame.bEnglish ? "View:" : "查看:") + strName);
        frame.pack();
        // Runs after pack, so this fixed size replaces the packed size.
        frame.setSize(700, 500);
        frame.setLocationRelativeTo(mainFrame);
        frame.setVisible(true);
        return frame;
    }

}
