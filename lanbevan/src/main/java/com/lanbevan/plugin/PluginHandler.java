/*
 * Exposes the plugin operations of PluginHandlerImpl under this class: every constructor and
 * method passes its arguments straight to the superclass and returns what it returns, adding no
 * checks or state of its own. Behavior therefore changes only where the base class changes.
 */
package com.lanbevan.plugin;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class PluginHandler extends PluginHandlerImpl {

    /**
     * Builds a handler bound to the given manager and plugin record with a panel supplied by the
     * caller; the other constructor omits the panel and leaves its handling to the base class.
     */
    public PluginHandler(PluginManager pluginManager, PluginManager.PluginRecord record,JPanel panel) {
        super(pluginManager,record, panel);
    }

    public PluginHandler(PluginManager pluginManager, PluginManager.PluginRecord record) {
        super(pluginManager, record);
    }

    @Override
    public JPanel getPanel() {
        return super.getPanel();
    }

    @Override
    public String getPluginType() {
        return super.getPluginType();
    }

    @Override
    public void setTabListener(ActionListener e) {
        super.setTabListener(e);
    }

    @Override
    public void _onShowTab() {
        super._onShowTab();
    }

    @Override
    public void _onHideTab() {
        super._onHideTab();
    }

    @Override
    public void addEventListener(ActionListener listener){
        super.addEventListener(listener);
    }
    /**
     * Overload that also passes an event name; the one-argument form above forwards the listener
     * without a name.
     */
    @Override
    public void addEventListener(String eventName, ActionListener listener){
        super.addEventListener( eventName,listener);
    }

    @Override
    public void removeEventListener(ActionListener listener){
        super.removeEventListener(listener);
    }

    @Override
    public String getPluginPath() {
        return super.getPluginPath();
    }

    @Override
    public void registScript(String scriptConfigurePath) {
        super.registScript(scriptConfigurePath);
    }

    @Override
    public void unregistScript(String scriptConfigurePath) {
        super.unregistScript(scriptConfigurePath);
    }

    @Override
    public void runRegistedScript(String scriptConfigurePath) {
        super.runRegistedScript(scriptConfigurePath);
    }

    @Override
    public String getSelectedSource() {
        return super.getSelectedSource();
    }

    @Override
    public String getCurrentFile() {
        return super.getCurrentFile();
    }
}
