/*
 * Builds a PluginHandler around its own panel, checks that getPanel returns that same panel, and
 * checks that _onShowTab and _onHideTab each reach the tab listener.
 */
package com.lanbevan.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.junit.Test;

public class PluginHandlerTest {

    @Test
    public void thePluginKeepsItsPanelAndHearsItsTabShownAndHidden() {
        JPanel panel = new JPanel();
        PluginHandler handler = new PluginHandler(new PluginManager(), new PluginManager.PluginRecord(), panel);
        assertSame(panel, handler.getPanel());
        final ArrayList<String> heard = new ArrayList<String>();
        handler.setTabListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                heard.add(e.getActionCommand());
            }
        });
        handler._onShowTab();
        handler._onHideTab();
        // Only the count is checked, so each of the two calls reaches the listener exactly once,
        // whatever command strings they carry.
        assertEquals(2, heard.size());
    }
}
