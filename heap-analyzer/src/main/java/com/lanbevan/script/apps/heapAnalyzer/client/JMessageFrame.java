/*
 * Opens a window that is disposed on close, showing the given text in a MessageForm text area
 * centered on the owner, and returns the frame.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.Window;

import javax.swing.JFrame;

public class JMessageFrame extends JFrame {
    static JMessageFrame showFrame(Window owner, String text) {
        JMessageFrame frame = new JMessageFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        MessageForm messageForm = new MessageForm();

        frame.setContentPane(messageForm.contentPanel);
        messageForm.textArea.setText(text);

        frame.setTitle(MainFrame.bEnglish ? "Message" : "信息");
        frame.pack();

        // Set after pack, so the fixed 600 by 450 size replaces the packed size.
        frame.setSize(600, 450);
        frame.setLocationRelativeTo(owner);
        frame.setVisible(true);

        return frame;
    }
}
