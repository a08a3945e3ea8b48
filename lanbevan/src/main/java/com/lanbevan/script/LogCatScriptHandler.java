/*
 * Gives scripts a single handler type for logcat work: every method, including those of the nested
 * DataProxy, forwards its arguments unchanged to the matching method of LogCatScriptHandlerImpl or
 * Data and returns the result as-is. The only logic of its own is the two-argument
 * searchCurrentLogView, which fills in the ordering flag, and the public dataProxy field, which
 * gives each handler its own DataProxy so Data's parsing and reading methods are reachable through
 * the handler.
 */
package com.lanbevan.script;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class LogCatScriptHandler extends LogCatScriptHandlerImpl {
    /**
     * Public static wrapper whose overrides forward to Data unchanged; a handler exposes one
     * through dataProxy.
     */
    public static class DataProxy extends Data{


        @Override
        public ArrayList<Long> parseDataArray(String strLine, boolean bHex) {
            return super.parseDataArray(strLine, bHex);
        }

        @Override
        public long read8Byte(ArrayList<Long> dataList, int pos, boolean bBigEnd) {
            return super.read8Byte(dataList, pos, bBigEnd);
        }

        @Override
        public Integer read4Bypte(ArrayList<Long> dataList, int pos, boolean bBigEnd) {
            return super.read4Bypte(dataList, pos, bBigEnd);
        }

        @Override
        public Short read2Bypte(ArrayList<Long> dataList, int pos, boolean bBigEnd) {
            return super.read2Bypte(dataList, pos, bBigEnd);
        }

    }

    /**
     * Created once per handler at construction and not reassigned within this class; public so
     * callers reach Data's helpers through the handler.
     */
    public DataProxy dataProxy = new DataProxy();

    @Override
    public int runSql(String sql) {
        return super.runSql(sql);
    }

    @Override
    public ScriptLogCatRecord getLogByIndex(int iIndex) {
        return super.getLogByIndex(iIndex);
    }

    @Override
    public int addLogcatRecord(ScriptLogCatRecord record) {
        return super.addLogcatRecord(record);
    }

    @Override
    public int addLogcatRecord(ArrayList<ScriptLogCatRecord> recordList) {
        return super.addLogcatRecord(recordList);
    }

    @Override
    public ArrayList<ScriptLogCatRecord> searchCurrentLogView(String condition, int resultCountLimit, boolean orderAsc) {
        return super.searchCurrentLogView(condition,resultCountLimit,orderAsc);
    }

    public ArrayList<ScriptLogCatRecord> searchCurrentLogView(String condition, int resultCountLimit) {

        return super.searchCurrentLogView(condition, resultCountLimit,true);
    }

    @Override
    public void highlightKeywords(String search, boolean bSql) {
        super.highlightKeywords( search, bSql);
    }

    @Override
    public void setMark(String condition, String bookmarkName, String bookmarkColor) {
        super.setMark(condition,bookmarkName,bookmarkColor);
    }

    /**
     * Single-argument setMark forwards only the condition, leaving name and color to the base's
     * one-argument overload.
     */
    @Override
    public void setMark(String condition) {
        super.setMark(condition);
    }

    @Override
    public void clearMark(String condition) {
        super.clearMark(condition);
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
        super.runRegistedScript( scriptConfigurePath);
    }

    @Override
    public Object registLogcatTooltipHandler(ScriptLogCatRecord.RecoardHandlerInterface handlerInterface) {
        return super.registLogcatTooltipHandler(handlerInterface);
    }

    public void unregistLogcatTooltipHandler(ScriptLogCatRecord.RecoardHandlerInterface handlerInterface){
        super.unregistLogcatTooltipHandler( handlerInterface);
    }


    @Override
    public Object registLogcatSourceCodeHandler(ScriptLogCatRecord.RecoardHandlerInterface handlerInterface) {
        return super.registLogcatSourceCodeHandler(handlerInterface);
    }

    /**
     * Takes an Object, the same type registLogcatSourceCodeHandler returns, rather than the
     * handler interface that registration takes.
     */
    @Override
    public void unregistLogcatSourceCodeHandler(Object handler) {
        super.unregistLogcatSourceCodeHandler(handler);
    }

    @Override
    public String getLogCatViewId() {
        return super.getLogCatViewId();
    }

    @Override
    public int getMarkIndex(String bookmarkName) {
        return super.getMarkIndex(bookmarkName);
    }

    @Override
    public void setupViewBySearch(String search, boolean bSql) {
        super.setupViewBySearch(search, bSql);
    }

    /**
     * Each setupViewByCondition overload calls the base overload of the same arity; the shorter
     * forms are not routed through the five-argument one here, so their defaults come from the
     * base.
     */
    @Override
    public String setupViewByCondition(String title, String condition) {
        return super.setupViewByCondition(title, condition);
    }

    @Override
    public String setupViewByCondition(String title, String condition, String highlightKey) {
        return super.setupViewByCondition(title, condition,highlightKey);
    }

    @Override
    public String setupViewByCondition(String title, String condition, String highlightKey, boolean showInDialog, boolean withCurrentViewCondition) {
        return super.setupViewByCondition(title,condition,highlightKey,showInDialog,withCurrentViewCondition);
    }

    @Override
    public void closeView(String logviewId) {
        super.closeView(logviewId);
    }

    @Override
    public void updateView(String logviewId, String condition, String orderby, String title) {
        super.updateView(logviewId,condition,orderby,title);
    }

    @Override
    public void refreshLogView(String logviewId) {
        super.refreshLogView(logviewId);
    }

    @Override
    public String getViewCondition(String logviewId) {
        return super.getViewCondition(logviewId);
    }

    public String getViewTitle(String logviewId) {
        return super.getViewTitle(logviewId);
    }

    @Override
    public void showLogViewToast(String logviewId, String msg, int displayTime) {
        super.showLogViewToast( logviewId,  msg,  displayTime);
    }

    @Override
    public int setRemark(String condition, String remark) {
        return super.setRemark(condition,remark);
    }

    @Override
    public Window getCurrentWindow() {
        return super.getCurrentWindow();
    }

    @Override
    public ArrayList<ScriptLogCatRecord> getSelectedRecords() {
        return super.getSelectedRecords();
    }

    @Override
    public String getLogcatSelectedText() {
        return super.getLogcatSelectedText();
    }

    @Override
    public void setSelect(int iIndex) {
        super.setSelect(iIndex);
    }

    /**
     * Two-argument form also passes bToggle; the one-argument setSelect forwards only the index.
     */
    @Override
    public void setSelect(int iIndex, boolean bToggle) {
        super.setSelect( iIndex, bToggle);
    }

    @Override
    public void syncLocation() {
        super.syncLocation();
    }

    @Override
    public void updateTable(int iIndex) {
        super.updateTable( iIndex);
    }

    @Override
    public void showLogcatLink(String index) {
        super.showLogcatLink( index);
    }

    @Override
    public String getProcessName(String strPid) {
        return super.getProcessName( strPid);
    }

    @Override
    public HashMap<String, String> getPIDProcessNameMap() {
        return super.getPIDProcessNameMap();
    }

    @Override
    public void setPIDProcessNameMap(HashMap<String, String> pidProcessNameMap) {
        super.setPIDProcessNameMap(pidProcessNameMap);
    }

    /**
     * The ResultSet comes straight from the base; this class neither reads nor closes it.
     */
    @Override
    public ResultSet queryLogcat(String sql) {
        return super.queryLogcat(sql);
    }

    @Override
    public ResultSet queryCurrentLogView(String columns, String condition) {
        return super.queryCurrentLogView(columns, condition);
    }

    @Override
    public String getLocation(int iIndex) {
        return super.getLocation(iIndex);
    }

    /**
     * Overload keyed by record rather than index, returning a list of strings instead of one
     * string.
     */
    @Override
    public ArrayList<String> getLocation(ScriptLogCatRecord record) {
        return super.getLocation(record);
    }

    @Override
    public void setLogcatFilter(String filter, boolean bEnable) {
        super.setLogcatFilter(filter,bEnable);
    }

    @Override
    public boolean isLogCatFilterEnable() {
        return super.isLogCatFilterEnable();
    }

    @Override
    public String getLogcatFilter() {
        return super.getLogcatFilter();
    }

    @Override
    public String getLogViewFilterCondition() {
        return super.getLogViewFilterCondition();
    }

    @Override
    public void startLogcat() {
        super.startLogcat();
    }

    @Override
    public void stopLogcat() {
        super.stopLogcat();
    }

    /**
     * Add and remove pass the same listener object through; this class keeps no list of its own.
     */
    @Override
    public void addLogCatDataListener(LogCatDataListener logCatData) {
        super.addLogCatDataListener(logCatData);
    }

    @Override
    public void removeLogCatDataListener(LogCatDataListener logCatData) {
        super.removeLogCatDataListener(logCatData);
    }

    /**
     * The arguments map and listener are forwarded unchanged; nothing in this class calls the
     * listener.
     */
    @Override
    public void callLogcatScript(String id, HashMap<String, Object> args, ActionListener actionListener) {
        super.callLogcatScript( id,  args,  actionListener);
    }

    /**
     * 获取主窗口的LogcatHandler
     */
    @Override
    public LogCatScriptHandler getMainLogCatHandler() {
        // Returns the base's result under this subclass's type, as the override's declared return
        // type requires.
        return super.getMainLogCatHandler();
    }

    @Override
    public String getBackgroundColor(int iIndex) {
        // The index is forwarded as-is and the color string comes back from the base without
        // conversion.
        return super.getBackgroundColor(iIndex);
    }
}
