// Stand-in for the script host's plugin handler (the IDE that loads plugins is not rebuilt here).
// The panel, the tab listener and the event listeners are kept in memory; every other member
// prints one line naming itself and its arguments and returns null.
package com.lanbevan.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;

public class PluginHandlerImpl {
	private final JPanel mPanel;
	private ActionListener mTabListener;
	protected final ArrayList<ActionListener> mEventListeners = new ArrayList<ActionListener>();

	public PluginHandlerImpl(PluginManager pluginManager, PluginManager.PluginRecord record, JPanel panel) {
		mPanel = panel;
	}

	public PluginHandlerImpl(PluginManager pluginManager, PluginManager.PluginRecord record) {
		this(pluginManager, record, new JPanel());
	}

	private static String say(String member, Object... args) {
		System.out.println("script host: plugin." + member + Arrays.deepToString(args));
		return null;
	}

	public JPanel getPanel() { return mPanel; }
	public void setTabListener(ActionListener e) { mTabListener = e; }

	public void _onShowTab() { fireTab("onShowTab"); }
	public void _onHideTab() { fireTab("onHideTab"); }

	private void fireTab(String command) {
		if (mTabListener != null) {
			mTabListener.actionPerformed(new ActionEvent(this, 0, command));
		}
	}

	public void addEventListener(ActionListener listener) { mEventListeners.add(listener); }
	public void addEventListener(String eventName, ActionListener listener) { say("addEventListener", eventName); mEventListeners.add(listener); }
	public void removeEventListener(ActionListener listener) { mEventListeners.remove(listener); }

	public String getPluginType() { return say("getPluginType"); }
	public String getPluginPath() { return say("getPluginPath"); }
	public void registScript(String scriptConfigurePath) { say("registScript", scriptConfigurePath); }
	public void unregistScript(String scriptConfigurePath) { say("unregistScript", scriptConfigurePath); }
	public void runRegistedScript(String scriptConfigurePath) { say("runRegistedScript", scriptConfigurePath); }
	public String getSelectedSource() { return say("getSelectedSource"); }
	public String getCurrentFile() { return say("getCurrentFile"); }
}
