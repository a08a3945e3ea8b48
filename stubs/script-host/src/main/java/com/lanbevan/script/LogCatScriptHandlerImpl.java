// Stand-in for the script host's logcat view (the IDE that runs these scripts is not rebuilt
// here). Data parses for real and the PID to process-name map is kept in memory; every other
// member prints one line naming itself and its arguments and returns null, false, 0 or an empty
// collection.
package com.lanbevan.script;

import static com.lanbevan.script.GroovyBinderImpl.say;
import static com.lanbevan.script.GroovyBinderImpl.zero;
import static com.lanbevan.script.GroovyBinderImpl.no;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class LogCatScriptHandlerImpl {
	public static class ScriptLogCatRecord {
		public interface RecoardHandlerInterface {}
	}

	public interface LogCatDataListener {}

	/** A line of numbers, one byte each, and readers that put several of them together. */
	public static class Data {
		public ArrayList<Long> parseDataArray(String strLine, boolean bHex) {
			ArrayList<Long> list = new ArrayList<Long>();
			for (String item : strLine.trim().split("[\\s,]+")) {
				if (item.isEmpty()) {
					continue;
				}
				if (bHex && item.toLowerCase().startsWith("0x")) {
					item = item.substring(2);
				}
				list.add(Long.parseLong(item, bHex ? 16 : 10));
			}
			return list;
		}

		private long read(ArrayList<Long> dataList, int pos, int count, boolean bBigEnd) {
			long value = 0;
			for (int i = 0; i < count; i++) {
				long b = dataList.get(pos + (bBigEnd ? i : count - 1 - i)) & 0xff;
				value = (value << 8) | b;
			}
			return value;
		}

		public long read8Byte(ArrayList<Long> dataList, int pos, boolean bBigEnd) {
			return read(dataList, pos, 8, bBigEnd);
		}

		public Integer read4Bypte(ArrayList<Long> dataList, int pos, boolean bBigEnd) {
			return (int) read(dataList, pos, 4, bBigEnd);
		}

		public Short read2Bypte(ArrayList<Long> dataList, int pos, boolean bBigEnd) {
			return (short) read(dataList, pos, 2, bBigEnd);
		}
	}

	private HashMap<String, String> mPidProcessNameMap = new HashMap<String, String>();

	public HashMap<String, String> getPIDProcessNameMap() { return mPidProcessNameMap; }
	public void setPIDProcessNameMap(HashMap<String, String> pidProcessNameMap) { mPidProcessNameMap = pidProcessNameMap; }
	public String getProcessName(String strPid) { return mPidProcessNameMap.get(strPid); }

	public int runSql(String sql) { return zero("logcat.runSql", sql); }
	public ScriptLogCatRecord getLogByIndex(int iIndex) { return say("logcat.getLogByIndex", iIndex); }
	public int addLogcatRecord(ScriptLogCatRecord record) { return zero("logcat.addLogcatRecord", record); }
	public int addLogcatRecord(ArrayList<ScriptLogCatRecord> recordList) { return zero("logcat.addLogcatRecord", recordList); }
	public ArrayList<ScriptLogCatRecord> searchCurrentLogView(String condition, int resultCountLimit, boolean orderAsc) { say("logcat.searchCurrentLogView", condition, resultCountLimit, orderAsc); return new ArrayList<ScriptLogCatRecord>(); }
	public void highlightKeywords(String search, boolean bSql) { say("logcat.highlightKeywords", search, bSql); }
	public void setMark(String condition, String bookmarkName, String bookmarkColor) { say("logcat.setMark", condition, bookmarkName, bookmarkColor); }
	public void setMark(String condition) { say("logcat.setMark", condition); }
	public void clearMark(String condition) { say("logcat.clearMark", condition); }
	public void registScript(String scriptConfigurePath) { say("logcat.registScript", scriptConfigurePath); }
	public void unregistScript(String scriptConfigurePath) { say("logcat.unregistScript", scriptConfigurePath); }
	public void runRegistedScript(String scriptConfigurePath) { say("logcat.runRegistedScript", scriptConfigurePath); }
	public Object registLogcatTooltipHandler(ScriptLogCatRecord.RecoardHandlerInterface handlerInterface) { return say("logcat.registLogcatTooltipHandler", handlerInterface); }
	public void unregistLogcatTooltipHandler(ScriptLogCatRecord.RecoardHandlerInterface handlerInterface) { say("logcat.unregistLogcatTooltipHandler", handlerInterface); }
	public Object registLogcatSourceCodeHandler(ScriptLogCatRecord.RecoardHandlerInterface handlerInterface) { return say("logcat.registLogcatSourceCodeHandler", handlerInterface); }
	public void unregistLogcatSourceCodeHandler(Object handler) { say("logcat.unregistLogcatSourceCodeHandler", handler); }
	public String getLogCatViewId() { return say("logcat.getLogCatViewId"); }
	public int getMarkIndex(String bookmarkName) { return zero("logcat.getMarkIndex", bookmarkName); }
	public void setupViewBySearch(String search, boolean bSql) { say("logcat.setupViewBySearch", search, bSql); }
	public String setupViewByCondition(String title, String condition) { return say("logcat.setupViewByCondition", title, condition); }
	public String setupViewByCondition(String title, String condition, String highlightKey) { return say("logcat.setupViewByCondition", title, condition, highlightKey); }
	public String setupViewByCondition(String title, String condition, String highlightKey, boolean showInDialog, boolean withCurrentViewCondition) { return say("logcat.setupViewByCondition", title, condition, highlightKey, showInDialog, withCurrentViewCondition); }
	public void closeView(String logviewId) { say("logcat.closeView", logviewId); }
	public void updateView(String logviewId, String condition, String orderby, String title) { say("logcat.updateView", logviewId, condition, orderby, title); }
	public void refreshLogView(String logviewId) { say("logcat.refreshLogView", logviewId); }
	public String getViewCondition(String logviewId) { return say("logcat.getViewCondition", logviewId); }
	public String getViewTitle(String logviewId) { return say("logcat.getViewTitle", logviewId); }
	public void showLogViewToast(String logviewId, String msg, int displayTime) { say("logcat.showLogViewToast", logviewId, msg, displayTime); }
	public int setRemark(String condition, String remark) { return zero("logcat.setRemark", condition, remark); }
	public Window getCurrentWindow() { return say("logcat.getCurrentWindow"); }
	public ArrayList<ScriptLogCatRecord> getSelectedRecords() { say("logcat.getSelectedRecords"); return new ArrayList<ScriptLogCatRecord>(); }
	public String getLogcatSelectedText() { return say("logcat.getLogcatSelectedText"); }
	public void setSelect(int iIndex) { say("logcat.setSelect", iIndex); }
	public void setSelect(int iIndex, boolean bToggle) { say("logcat.setSelect", iIndex, bToggle); }
	public void syncLocation() { say("logcat.syncLocation"); }
	public void updateTable(int iIndex) { say("logcat.updateTable", iIndex); }
	public void showLogcatLink(String index) { say("logcat.showLogcatLink", index); }
	public ResultSet queryLogcat(String sql) { return say("logcat.queryLogcat", sql); }
	public ResultSet queryCurrentLogView(String columns, String condition) { return say("logcat.queryCurrentLogView", columns, condition); }
	public String getLocation(int iIndex) { return say("logcat.getLocation", iIndex); }
	public ArrayList<String> getLocation(ScriptLogCatRecord record) { say("logcat.getLocation", record); return new ArrayList<String>(); }
	public void setLogcatFilter(String filter, boolean bEnable) { say("logcat.setLogcatFilter", filter, bEnable); }
	public boolean isLogCatFilterEnable() { return no("logcat.isLogCatFilterEnable"); }
	public String getLogcatFilter() { return say("logcat.getLogcatFilter"); }
	public String getLogViewFilterCondition() { return say("logcat.getLogViewFilterCondition"); }
	public void startLogcat() { say("logcat.startLogcat"); }
	public void stopLogcat() { say("logcat.stopLogcat"); }
	public void addLogCatDataListener(LogCatDataListener logCatData) { say("logcat.addLogCatDataListener", logCatData); }
	public void removeLogCatDataListener(LogCatDataListener logCatData) { say("logcat.removeLogCatDataListener", logCatData); }
	public void callLogcatScript(String id, HashMap<String, Object> args, ActionListener actionListener) { say("logcat.callLogcatScript", id, args, actionListener); }
	public LogCatScriptHandler getMainLogCatHandler() { return say("logcat.getMainLogCatHandler"); }
	public String getBackgroundColor(int iIndex) { return say("logcat.getBackgroundColor", iIndex); }
}
