// Stand-in for the script host (the IDE that runs these scripts), which is not rebuilt here.
// Locals, configure values and the message library keep their values in memory; every other
// member prints one line naming itself and its arguments and returns null, false, 0 or an empty
// collection.
package com.lanbevan.script;

import com.lanbevan.gui.ui.BrowserFrame;
import com.lanbevan.gui.ui.BrowserPanel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;

public class GroovyBinderImpl {
	public interface ScriptBrowserEvent {}
	public interface HttpScriptHandler {}
	public interface HttpServerCustomHandler {}
	public interface IScriptFileHandler {}
	public interface IPanelHandler {}
	public interface StructNodeVisitor {}
	public interface TraceViewDataVisitor {}

	static <T> T say(String member, Object... args) {
		System.out.println("script host: " + member + Arrays.deepToString(args));
		return null;
	}

	static boolean no(String member, Object... args) { say(member, args); return false; }

	static int zero(String member, Object... args) { say(member, args); return 0; }

	private final HashMap<String, Object> mLocals = new HashMap<String, Object>();
	private final HashMap<String, Serializable> mConfigure = new HashMap<String, Serializable>();

	public UILib ui = new UILib();
	protected static DebugLib _debug = new DebugLib();
	protected static EditorLib _editor = new EditorLib();
	protected static ProjectLib _project = new ProjectLib();
	protected static DatabaseLib _database = new DatabaseLib();
	protected static HandlerLib _handler = new HandlerLib();
	protected static IPCLib _IPCmessage = new IPCLib();
	protected static SearchLib _search = new SearchLib();
	protected static UtilsLib _utils = new UtilsLib();
	protected static DeviceLib _device = new DeviceLib();

	public void setLocal(String key, Object obj) { mLocals.put(key, obj); }
	public Object getLocal(String key) { return mLocals.get(key); }
	public void setConfigure(String key, Serializable value) { mConfigure.put(key, value); }
	public Serializable getConfigure(String key) { return mConfigure.get(key); }

	public void showLink(String link) { say("showLink", link); }
	public void openLink(String link) { say("openLink", link); }
	public void log(String log) { say("log", log); }
	public void logLine(String log) { say("logLine", log); }
	public void logException(Exception e) { say("logException", e); }
	public void openFile(String filePath, int linePos, ActionListener fileListener) { say("openFile", filePath, linePos, fileListener); }
	public void openFileByClass(String classPath, int pos) { say("openFileByClass", classPath, pos); }
	public void showFileInExplorer(String filePath) { say("showFileInExplorer", filePath); }
	public void closeFile(String filePath, boolean checkSave) { say("closeFile", filePath, checkSave); }
	public String parsePlantUML(String plantUml, boolean bWithLineInfo) { return say("parsePlantUML", plantUml, bWithLineInfo); }
	public void umlTraceSetting() { say("umlTraceSetting"); }
	public String parseUMLFromTraceFile(String traceFile, List<String> patternList, List<String> traceMethodList, List<Integer> umlTypeList) { return say("parseUMLFromTraceFile", traceFile, patternList, traceMethodList, umlTypeList); }
	public String parseMethodStackUML(String traceFile, List<String> traceMethodList, List<Integer> umlTypeList, int iMaxStackCount) { return say("parseMethodStackUML", traceFile, traceMethodList, umlTypeList, iMaxStackCount); }
	public ArrayList<String> selectClassPathByTraceView(String traceFile, List<String> patternList, Window wndOwner) { say("selectClassPathByTraceView", traceFile, patternList, wndOwner); return new ArrayList<String>(); }
	public ArrayList<String> selectMethodPathByTraceView(String traceFile, List<String> patternList, Window wndOwner) { say("selectMethodPathByTraceView", traceFile, patternList, wndOwner); return new ArrayList<String>(); }
	public void visitTraceViewData(String traceFile, String traceType, TraceViewDataVisitor visitor) { say("visitTraceViewData", traceFile, traceType, visitor); }
	public boolean getLastParsePlantError() { return no("getLastParsePlantError"); }
	public JButton addLogButton(String btnTitle, String btnCommand) { return say("addLogButton", btnTitle, btnCommand); }
	public JLabel addLogLabel(String lbTitle, String logText) { return say("addLogLabel", lbTitle, logText); }
	public void cleanLog() { say("cleanLog"); }
	public void showLogPanel(boolean bFrame) { say("showLogPanel", bFrame); }
	public String getScriptPath() { return say("getScriptPath"); }
	public String getScriptFile() { return say("getScriptFile"); }
	public String getScriptConfigureFile() { return say("getScriptConfigureFile"); }
	public HashMap<String, Object> getScriptArgs() { say("getScriptArgs"); return new HashMap<String, Object>(); }
	public String getProgramPath() { return say("getProgramPath"); }
	public String getScriptDataPath() { return say("getScriptDataPath"); }
	public String getDataPath() { return say("getDataPath"); }
	public String getCurrentProject() { return say("getCurrentProject"); }
	public String getCurrentProjectSource() { return say("getCurrentProjectSource"); }
	public Class loadScriptFile(String classPath, URLClassLoader scriptClassLoader) { return say("loadScriptFile", classPath, scriptClassLoader); }
	public void loadLibraryFile(String libFile, Object thisObject) { say("loadLibraryFile", libFile, thisObject); }
	public Class loadScript(String fileName, URLClassLoader scriptClassLoader) { return say("loadScript", fileName, scriptClassLoader); }
	public void downloadURL(String strURL, String strSavePath, long waitSecond) { say("downloadURL", strURL, strSavePath, waitSecond); }
	public void downloadURLASync(String strURL, String strSavePath, ActionListener actionListener) { say("downloadURLASync", strURL, strSavePath, actionListener); }
	protected Window getCurrentWindow() { return say("getCurrentWindow"); }
	protected void setCurrentWindow(Window wndCurrent) { say("setCurrentWindow", wndCurrent); }
	public BrowserFrame openBrowser(String strURL, ScriptBrowserEvent browserEvent, boolean bShow) { return say("openBrowser", strURL, browserEvent, bShow); }
	public BrowserFrame openBrowser(String strURL, ScriptBrowserEvent browserEvent) { return say("openBrowser", strURL, browserEvent); }
	public boolean showFile(String filePath, String mPos) { return no("showFile", filePath, mPos); }
	public void refreshFile(String filePath, boolean discardModifiction) { say("refreshFile", filePath, discardModifiction); }
	public boolean showRemoteFile(String filePath, String mPos) { return no("showRemoteFile", filePath, mPos); }
	public String readRemoteFile(String filePath, int waitSecond) { return say("readRemoteFile", filePath, waitSecond); }
	public ArrayList<HashMap<String, String>> listRemoteFolder(String folderPath, int waitSecond) { say("listRemoteFolder", folderPath, waitSecond); return new ArrayList<HashMap<String, String>>(); }
	public boolean showNetFile(String strURL, String mPos) { return no("showNetFile", strURL, mPos); }
	public void searchSourceDefine(JFrame parentFrame, String defineWord, String relativePath, boolean bActiveMainUI) { say("searchSourceDefine", parentFrame, defineWord, relativePath, bActiveMainUI); }
	public void searchSourceText(JFrame parentFrame, String searchWord, String relativePath, boolean bActiveMainUI) { say("searchSourceText", parentFrame, searchWord, relativePath, bActiveMainUI); }
	public HashMap<String, Object> searchSourceAndReturn(JFrame parentFrame, String searchWord, String relativePath) { say("searchSourceAndReturn", parentFrame, searchWord, relativePath); return new HashMap<String, Object>(); }
	public void addEventListener(ActionListener actionListener) { say("addEventListener", actionListener); }
	public void addEventListener(String eventType, ActionListener actionListener) { say("addEventListener", eventType, actionListener); }
	public void removeEventListener(ActionListener actionListener) { say("removeEventListener", actionListener); }
	public String registHttpServer(String path, HttpScriptHandler handler) { return say("registHttpServer", path, handler); }
	public String registHttpServer(String path, HttpScriptHandler handler, HttpServerCustomHandler customServerHandler) { return say("registHttpServer", path, handler, customServerHandler); }
	public String registHttpServer(String hostAddress, String path, HttpScriptHandler handler, HttpServerCustomHandler customServerHandler) { return say("registHttpServer", hostAddress, path, handler, customServerHandler); }
	public void unregistHttpServer(String path) { say("unregistHttpServer", path); }
	public String parseHtmlScript(String htmlScript, HttpScriptHandler handler) { return say("parseHtmlScript", htmlScript, handler); }
	public void registFileHandler(IScriptFileHandler handler) { say("registFileHandler", handler); }
	public void unregistFileHandler(IScriptFileHandler handler) { say("unregistFileHandler", handler); }
	public void registPanelHandler(IPanelHandler handler) { say("registPanelHandler", handler); }
	public void unregistPanelHandler(IPanelHandler handler) { say("unregistPanelHandler", handler); }
	public String runSystemCommand(String cmd) { return say("runSystemCommand", cmd); }
	public void runSystemCommand(String cmd, ActionListener readListener) { say("runSystemCommand", cmd, readListener); }
	public void invokeAccelerator(String key) { say("invokeAccelerator", key); }
	public void closeScript(Object scriptObj) { say("closeScript", scriptObj); }

	public static class UILib {
		public void showMainUI() { say("ui.showMainUI"); }
		public JFrame getMainUI() { return say("ui.getMainUI"); }
		public void bringToFront(JFrame frame) { say("ui.bringToFront", frame); }
		public BrowserPanel createBrowserPanel(ScriptBrowserEvent browserEvent) { return say("ui.createBrowserPanel", browserEvent); }
		public Object createCodeEditor(String strSyntaxStyle) { return say("ui.createCodeEditor", strSyntaxStyle); }
		public JFrame createCommandToolFrame(String title) { return say("ui.createCommandToolFrame", title); }
		public boolean isHiddenTool(String toolName) { return no("ui.isHiddenTool", toolName); }
		public void editUML(String strFilePath, String strFileContent) { say("ui.editUML", strFilePath, strFileContent); }
		public boolean isDarkTheme() { return no("ui.isDarkTheme"); }
		public boolean isDecorateSkin() { return no("ui.isDecorateSkin"); }
		public void hideModellessDialog() { say("ui.hideModellessDialog"); }
		public void showModellessDialog() { say("ui.showModellessDialog"); }
		public void showToast(Component component, String text, int displayTimeMs, boolean closeByClick) { say("ui.showToast", component, text, displayTimeMs, closeByClick); }
		public void closeToast(Component component) { say("ui.closeToast", component); }
		public void setDefaultQTraceInstance() { say("ui.setDefaultQTraceInstance"); }
		public Locale getLocale() { return say("ui.getLocale"); }
		public String getString(String key) { return say("ui.getString", key); }
		public ArrayList<Object> selectList(String listTitle, ArrayList<Object> list) { say("ui.selectList", listTitle, list); return new ArrayList<Object>(); }
		public ArrayList<Object> selectList(String listTitle, ArrayList<Object> list, String initValue, Window wndOwner) { say("ui.selectList", listTitle, list, initValue, wndOwner); return new ArrayList<Object>(); }
		public HashMap<Object, Boolean> selectCheckList(String listTitle, ArrayList<Object> list, ArrayList<Object> checkedList, Window wndOwner) { say("ui.selectCheckList", listTitle, list, checkedList, wndOwner); return new HashMap<Object, Boolean>(); }
		public void highlightList(JList list, ArrayList<String> arrHighlight) { say("ui.highlightList", list, arrHighlight); }
		public void highlightTable(JTable table, ArrayList<String> arrHighlight) { say("ui.highlightTable", table, arrHighlight); }
		public void highlightTree(JTree tree, ArrayList<String> arrHighlight) { say("ui.highlightTree", tree, arrHighlight); }
		public void setupTableToolTipManager(JTable table) { say("ui.setupTableToolTipManager", table); }
	}

	public static class DebugLib {
		public boolean isDebugVersion() { return no("debug.isDebugVersion"); }
		String _dump(Object value, int level, int maxLevel, String prefix) { return say("debug._dump", value, level, maxLevel, prefix); }
		public void dumpVar(Object value, int level) { say("debug.dumpVar", value, level); }
		public void dumpVar(Object value) { say("debug.dumpVar", value); }
		public void dumpClass(Object value) { say("debug.dumpClass", value); }
		public void dumpClass(Object value, int deepLevel) { say("debug.dumpClass", value, deepLevel); }
		public void dumpClass(Class value, int deepLevel) { say("debug.dumpClass", value, deepLevel); }
	}

	public static class EditorLib {
		public String getCurrentFilePath() { return say("editor.getCurrentFilePath"); }
		public String getText() { return say("editor.getText"); }
		public void setText(String text) { say("editor.setText", text); }
		public void visitSourceStruct(StructNodeVisitor visitor) { say("editor.visitSourceStruct", visitor); }
		public HashSet<String> getImportSet() { say("editor.getImportSet"); return new HashSet<String>(); }
		public String getPackage() { return say("editor.getPackage"); }
		ArrayList<ArrayList<Object>> getMethodParaList(int pos) { say("editor.getMethodParaList", pos); return new ArrayList<ArrayList<Object>>(); }
		public int getDefinePos(String defineWord, String type) { return zero("editor.getDefinePos", defineWord, type); }
		public int getCurrentPos() { return zero("editor.getCurrentPos"); }
		public void setCurrentPos(int pos) { say("editor.setCurrentPos", pos); }
		public int getSelectionStart() { return zero("editor.getSelectionStart"); }
		public int getSelectionEnd() { return zero("editor.getSelectionEnd"); }
		public int getCurrentLine() { return zero("editor.getCurrentLine"); }
		public void setCurrentLine(int lineNo) { say("editor.setCurrentLine", lineNo); }
		public int getLineOfOffset(int pos) { return zero("editor.getLineOfOffset", pos); }
		public int getLineEndOffset(int lineNo) { return zero("editor.getLineEndOffset", lineNo); }
		public void setSelection(int start, int end) { say("editor.setSelection", start, end); }
		public String getCurrentSelectText() { return say("editor.getCurrentSelectText"); }
		public String getCurrentSelectTextWithFormat(String format) { return say("editor.getCurrentSelectTextWithFormat", format); }
		public String getCurrentNodePath(boolean bClassPath) { return say("editor.getCurrentNodePath", bClassPath); }
		public void replaceCurrentSelection(String text) { say("editor.replaceCurrentSelection", text); }
		public HashMap<String, String> getJDoc() { say("editor.getJDoc"); return new HashMap<String, String>(); }
		public String getSyntaxStyle() { return say("editor.getSyntaxStyle"); }
		public void insertText(String text) { say("editor.insertText", text); }
		public void insertText(String text, int pos) { say("editor.insertText", text, pos); }
		public void replaceRange(String text, int start, int end) { say("editor.replaceRange", text, start, end); }
		public String getCurrentEditorId() { return say("editor.getCurrentEditorId"); }
		public HashMap<String, String> getEditorList() { say("editor.getEditorList"); return new HashMap<String, String>(); }
		public void selectEditor(String id, String filePath, ActionListener listener) { say("editor.selectEditor", id, filePath, listener); }
		public void setWorkEditor(String id, String filePath) { say("editor.setWorkEditor", id, filePath); }
	}

	public static class ProjectLib {
		public String getProjectName() { return say("project.getProjectName"); }
		public String getProjectPath() { return say("project.getProjectPath"); }
		public String getProjectScriptDataPath() { return say("project.getProjectScriptDataPath"); }
		public String getProjectDataPath() { return say("project.getProjectDataPath"); }
		public ArrayList<String> getSourceList() { say("project.getSourceList"); return new ArrayList<String>(); }
		public HashMap<String, String> getCurrentProjectConfigure() { say("project.getCurrentProjectConfigure"); return new HashMap<String, String>(); }
	}

	public static class DatabaseLib {
		public HashMap<String, Object> setupSqliteDatabase(String strDbPath, String initString) { say("database.setupSqliteDatabase", strDbPath, initString); return new HashMap<String, Object>(); }
	}

	/** The message library: handlers registered under a message class, called with (cmd, args). */
	public static class HandlerLib {
		private final HashMap<String, ArrayList<IScriptHandler>> mHandlers = new HashMap<String, ArrayList<IScriptHandler>>();

		public synchronized boolean isRegisted(String messageClazz) {
			return !getHandlerList(messageClazz).isEmpty();
		}

		public synchronized boolean regist(String messageClazz, IScriptHandler listener) {
			ArrayList<IScriptHandler> list = mHandlers.get(messageClazz);
			if (list == null) {
				list = new ArrayList<IScriptHandler>();
				mHandlers.put(messageClazz, list);
			}
			if (listener == null || list.contains(listener)) {
				return false;
			}
			return list.add(listener);
		}

		public synchronized boolean remove(String messageClazz, IScriptHandler listener) {
			ArrayList<IScriptHandler> list = mHandlers.get(messageClazz);
			return list != null && list.remove(listener);
		}

		public synchronized ArrayList<IScriptHandler> getHandlerList(String messageClazz) {
			ArrayList<IScriptHandler> list = mHandlers.get(messageClazz);
			return list == null ? new ArrayList<IScriptHandler>() : new ArrayList<IScriptHandler>(list);
		}

		public Object invoke(String messageClazz, String cmd, HashMap<?, ?> args) {
			ArrayList<IScriptHandler> list = getHandlerList(messageClazz);
			return list.isEmpty() ? null : list.get(0).handler(cmd, args);
		}

		public Object invoke(String messageClazz, String cmd, Object... args) {
			return invoke(messageClazz, cmd, toMap(args));
		}

		public ArrayList<Object> invokeAll(String messageClazz, String cmd, HashMap<?, ?> args) {
			ArrayList<Object> results = new ArrayList<Object>();
			for (IScriptHandler handler : getHandlerList(messageClazz)) {
				results.add(handler.handler(cmd, args));
			}
			return results;
		}

		public ArrayList<Object> invokeAll(String messageClazz, String cmd, Object... args) {
			return invokeAll(messageClazz, cmd, toMap(args));
		}

		/** Name/value pairs become a map, as GroovyHandler.invokeHandler makes one. */
		private static HashMap<?, ?> toMap(Object[] args) {
			if (args.length == 1 && args[0] instanceof HashMap) {
				return (HashMap<?, ?>) args[0];
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i + 1 < args.length; i += 2) {
				map.put((String) args[i], args[i + 1]);
			}
			return map;
		}
	}

	public static class IPCLib {
		public String regist(ActionListener listener) { return say("IPCmessage.regist", listener); }
		public int getSocketPort() { return zero("IPCmessage.getSocketPort"); }
		public void sendMessage(String clientId, Object pkg) { say("IPCmessage.sendMessage", clientId, pkg); }
		public Object syncIpc(String clientId, Object order, Object pkg, long timeout) { return say("IPCmessage.syncIpc", clientId, order, pkg, timeout); }
		public void asyncIpc(String clientId, Object order, Object pkg, ActionListener listener) { say("IPCmessage.asyncIpc", clientId, order, pkg, listener); }
		public void replyAsyncIpc(String clientId, String orderId, Object pkg, boolean finished) { say("IPCmessage.replyAsyncIpc", clientId, orderId, pkg, finished); }
	}

	public static class SearchLib {
		Object makeSearchKey(String searchWord) { return say("search.makeSearchKey", searchWord); }
		boolean matchSearchKey(Object key, String searchWord) { return no("search.matchSearchKey", key, searchWord); }
	}

	public static class UtilsLib {
		public HashMap<String, Object> parseMainClass(String filePath) { say("utils.parseMainClass", filePath); return new HashMap<String, Object>(); }
		public ArrayList<HashMap<String, Object>> parseTopClasses(String filePath) { say("utils.parseTopClasses", filePath); return new ArrayList<HashMap<String, Object>>(); }
		public void visitSourceStruct(String fileContent, String fileName, StructNodeVisitor visitor) { say("utils.visitSourceStruct", fileContent, fileName, visitor); }
		public HashSet<String> getImportSet(String fileContent, String fileName) { say("utils.getImportSet", fileContent, fileName); return new HashSet<String>(); }
		public String getSourceText(String editorId) { return say("utils.getSourceText", editorId); }
		public String getSourceFile(String editorId) { return say("utils.getSourceFile", editorId); }
		public ArrayList<String> getFileExplorerSelectedFiles() { say("utils.getFileExplorerSelectedFiles"); return new ArrayList<String>(); }
		public ArrayList<String> getRemoteFileExplorerSelectedFiles() { say("utils.getRemoteFileExplorerSelectedFiles"); return new ArrayList<String>(); }
		public void setEditorMarkRange(String editorId, List<int[]> markRange) { say("utils.setEditorMarkRange", editorId, markRange); }
		/** A stand-in is no licensed host: it always answers that this is the demo version. */
		public boolean isDemoVersion() { say("utils.isDemoVersion"); return true; }
		public String getQTraceVersion() { return say("utils.getQTraceVersion"); }
		public long getValue(String strExpress) { return zero("utils.getValue", strExpress); }
		public String readTextFile(String filePath) { return say("utils.readTextFile", filePath); }
		public ArrayList<HashMap<String, String>> readIniFile(String filePath) { say("utils.readIniFile", filePath); return new ArrayList<HashMap<String, String>>(); }
		public boolean writeIniFile(String filePath, List<HashMap<String, String>> iniList) { return no("utils.writeIniFile", filePath, iniList); }
		public boolean saveTextFile(String filePath, String content) { return no("utils.saveTextFile", filePath, content); }
		public void addAutoCleanCachePath(String cachePath) { say("utils.addAutoCleanCachePath", cachePath); }
		public void callPlugin(String strPlugin, HashMap<String, Object> config, ActionListener actionListener) { say("utils.callPlugin", strPlugin, config, actionListener); }
		public void callLogcatScript(String strLogcatScript, HashMap<String, Object> config, ActionListener actionListener) { say("utils.callLogcatScript", strLogcatScript, config, actionListener); }
		public void runInScriptThread(Runnable runnable) { say("utils.runInScriptThread", runnable); }
		public Object newInstance(String classPath, Object[] paras) { return say("utils.newInstance", classPath, paras); }
		public int getKeyModifier() { return zero("utils.getKeyModifier"); }
		public LogCatScriptHandler getMainLogCatHandler() { return say("utils.getMainLogCatHandler"); }
		public HashMap<String, LogCatScriptHandler> getLogCatHandlerMap() { say("utils.getLogCatHandlerMap"); return new HashMap<String, LogCatScriptHandler>(); }
	}

	public static class DeviceLib {
		public HashMap<String, String> getProcessMap() { say("device.getProcessMap"); return new HashMap<String, String>(); }
		public String getProcessPid(String pname) { return say("device.getProcessPid", pname); }
		public String selectProcess(Window wndOwner) { return say("device.selectProcess", wndOwner); }
		public String captureTraceView(String output, String stopFile, String deviceId, String selectProcess, ActionListener listener, Window wndOwner) { return say("device.captureTraceView", output, stopFile, deviceId, selectProcess, listener, wndOwner); }
		public void stopTraceView() { say("device.stopTraceView"); }
		public String getADBCmd() { return say("device.getADBCmd"); }
		public String getADBDevicePara() { return say("device.getADBDevicePara"); }
		public void startDebug(Window wndOwner) { say("device.startDebug", wndOwner); }
		void setBreakHandler(ActionListener listener) { say("device.setBreakHandler", listener); }
		public boolean isDeviceConnected() { return no("device.isDeviceConnected"); }
		void setBreak(String classPath, String methodName, String line, String variable, String type) { say("device.setBreak", classPath, methodName, line, variable, type); }
		void setUMLTrace(Window wndOwner, String classPath) { say("device.setUMLTrace", wndOwner, classPath); }
		public void stopDebug() { say("device.stopDebug"); }
		public Object getVM() { return say("device.getVM"); }
		HashMap<String, Object> getCurrentThreadFrame() { say("device.getCurrentThreadFrame"); return new HashMap<String, Object>(); }
		void setCurrentThreadFrame(Object threadRef, int frameIdx) { say("device.setCurrentThreadFrame", threadRef, frameIdx); }
		public List<?> searchClasses(String text) { say("device.searchClasses", text); return new ArrayList<Object>(); }
		String getInstanceExpression(Object obj) { return say("device.getInstanceExpression", obj); }
		Object getInstanceByInstanceExpression(String exp) { return say("device.getInstanceByInstanceExpression", exp); }
		HashMap<String, Object> evalExpression(String exp) { say("device.evalExpression", exp); return new HashMap<String, Object>(); }
		public void addWatchExpression(String exp) { say("device.addWatchExpression", exp); }
		public void showExpressionResult(Object result) { say("device.showExpressionResult", result); }
		public void inspectVariables(List<?> varRefList) { say("device.inspectVariables", varRefList); }
		public void runAdb(String parameter, ActionListener listener) { say("device.runAdb", parameter, listener); }
		public String runAdb(String parameter) { return say("device.runAdb", parameter); }
	}
}
