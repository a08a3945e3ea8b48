/*
 * Exposes the host application's scripting features to Groovy scripts through one object: a flat
 * set of public methods that forward to the same-named methods of GroovyBinderImpl, plus public
 * fields holding helper objects grouped by area such as debugging, UI, editor, project, messaging,
 * device, search and utilities. No method here adds logic of its own; each passes its arguments
 * straight through, and a few fill in a default such as a null listener or a repeated title. The
 * static nested helpers forward to static members reachable from this class, such as _editor or
 * _device, so every instance of a given helper acts on the same shared target. Only UI is an inner
 * class, bound to its enclosing binder so that it can reach the inherited ui object.
 */
package com.lanbevan.script;

import com.lanbevan.gui.ui.BrowserFrame;
import com.lanbevan.gui.ui.BrowserPanel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.net.URLClassLoader;
import java.util.ArrayList;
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

/**
 * 这个类继承GroovyBinderImpl类, 向Groovy脚本程序抛出QTrace提供的各种功能
 */
public class GroovyBinder extends GroovyBinderImpl {

	/**
	 * These helpers are created once per binder and are the objects scripts reach through the
	 * fields. Apart from ui, they hold no state of their own, so creating another instance of one
	 * gives access to exactly the same static target.
	 */
	public GroovyDebug debug = new GroovyDebug();
	/**
	 * This field hides the ui field inherited from GroovyBinderImpl. Scripts see this wrapper,
	 * while the inherited object stays reachable only through GroovyBinder.super.ui, which is what
	 * the UI class forwards to.
	 */
	public UI ui = new UI();
	public Editor editor = new Editor();
	public Project project = new Project();
	public Database database = new Database();
	public Message message = new Message();
	public Device device = new Device();
	public Search search = new Search();
	public Utils utils = new Utils();

	//
	// GroovyBinderImpl function wrap
	//
	public void setLocal(String key, Object obj) {
		// Each wrapper is declared public and calls its super method, so the inherited behaviour
		// becomes part of this class's public API whatever its access level in GroovyBinderImpl.
		// The same holds for every public wrapper below.
		super.setLocal(key, obj) ;
	}
	
	public Object getLocal(String key) {
		return super.getLocal(key) ;
	}
	
	public void setConfigure(String key, Serializable value) {
		// The Serializable parameter type lets Java callers store only serializable values here;
		// the check happens at compile time, before GroovyBinderImpl sees the value.
		super.setConfigure(key, value) ;
	}
	
	public Serializable getConfigure(String key) {
		return super.getConfigure(key) ;
	}
	
	public void showLink(String link) {
		super.showLink(link) ;
	}
	
	public void openLink(String link) {
		super.openLink(link) ;
	}

	public void log(String log) {
		super.log(log) ;
	}
	
	public void logLine(String log) {
		super.logLine(log) ;
	}
	
	public void logException(Exception e) {
		super.logException(e) ;
	}

	/**
	 * 打开编辑器文件
	 *   @param  filePath	绝对文件路径
	 *   @param  linePos	打开文件时焦点定位的行号
	 */
	public void openFile(String filePath, int linePos) {
		// Passes a null ActionListener to the inherited three-argument openFile. Callers that need
		// to hear about the opening process use the overload below instead.
		super.openFile(filePath, linePos, null) ;
	}

	/**
	 * 打开编辑器文件, 并通过指定的ActionListener通知打开过程
	 *   @param  filePath		绝对文件路径
	 *   @param  linePos		打开文件时焦点定位的行号
	 *   @param  fileListener	打开文件过程要触发的ActionListener事件
	 */
	public void openFile(String filePath, int linePos, ActionListener fileListener) {
		super.openFile(filePath, linePos, fileListener) ;
	}
	
	public void openFileByClass(String classPath, int pos) {
		// Unlike openFile, this takes a class path rather than a file path and has no listener
		// overload; resolving the class to a file happens in GroovyBinderImpl.
		super.openFileByClass(classPath, pos) ;
	}

	/**
	 * 在系统文件浏览器中显示指定的文件
	 *   @param  filePath	显示的文件位置
	 */
	public void showFileInExplorer(String filePath) {
		super.showFileInExplorer(filePath) ;
	}

	/**
	 * 关闭指定文件编辑器
	 *   @param  filePath	文件路径
	 *   @param  checkSave	是否需要检测关闭前确认保存
	 */
	public void closeFile(String filePath, boolean checkSave) {
		super.closeFile(filePath, checkSave) ;
	}

	public String parsePlantUML(String plantUml, boolean bWithLineInfo) {
		// The boolean is passed through unchanged. Any error state from the parse is read
		// afterwards through getLastParsePlantError, which is a separate call.
		return super.parsePlantUML(plantUml, bWithLineInfo) ;
	}
	
	public void umlTraceSetting() {
		super.umlTraceSetting() ;
	}

	public String parseUMLFromTraceFile(String traceFile, List<String> patternList, List<String> traceMethodList, List<Integer> umlTypeList) {
		// The three lists are handed over as given, with no copying or checks here, so null or
		// empty lists reach GroovyBinderImpl as they are.
		return super.parseUMLFromTraceFile(traceFile, patternList, traceMethodList, umlTypeList) ;
	}

	public String parseMethodStackUML(String traceFile, List<String> traceMethodList, List<Integer> umlTypeList, int iMaxStackCount) {
		// iMaxStackCount is forwarded unchanged; no range is enforced at this level, so zero or
		// negative values reach GroovyBinderImpl as they are.
		return super.parseMethodStackUML(traceFile, traceMethodList, umlTypeList, iMaxStackCount) ;
	}

	public ArrayList<String> selectClassPathByTraceView(String traceFile, List<String> patternList, Window wndOwner) {
		return super.selectClassPathByTraceView(traceFile, patternList, wndOwner) ;
	}

	public ArrayList<String> selectMethodPathByTraceView(String traceFile, List<String> patternList, Window wndOwner) {
		return super.selectMethodPathByTraceView(traceFile, patternList, wndOwner) ;
	}

	public void visitTraceViewData(String traceFile, String traceType, TraceViewDataVisitor visitor) {
		super.visitTraceViewData(traceFile, traceType, visitor) ;
	}
	
	public boolean getLastParsePlantError() {
		return super.getLastParsePlantError() ;
	}

	public JButton addLogButton(String btnTitle) {
		// The single title is passed as both String arguments of the inherited two-argument
		// addLogButton, so a button made through this wrapper cannot get a second value that
		// differs from its title.
		return super.addLogButton(btnTitle, btnTitle) ;
	}
	
	public JLabel addLogLabel(String lbTitle, String logText) {
		return super.addLogLabel(lbTitle, logText) ;
	}
	
	public void cleanLog() {
		super.cleanLog() ;
	}

	public void showLogPanel(boolean bFrame) {
		super.showLogPanel(bFrame) ;
	}

	/**
	 * 获得当前脚本文件所在的文件夹绝对路径
	 *   @return 当前脚本文件所在文件夹路径
	 */
	public String getScriptPath() {
		return super.getScriptPath() ;
	}

	/**
	 * 获得当前脚本文件绝对路径
	 *   @return 当前脚本文件绝对路径
	 */
	public String getScriptFile() {
		return super.getScriptFile() ;
	}
	
	/**
	 * 获得当前脚本配置文件绝对路径
	 *   @return 当前脚本配置文件绝对路径
	 */
	public String getScriptConfigureFile() {
		return super.getScriptConfigureFile() ;
	}
	
	/**
	 * 获得脚本启动参数
	 *   @return 脚本启动参数Map
	 */
	public HashMap<String,Object> getScriptArgs() {
		// The map comes straight from GroovyBinderImpl; this wrapper neither copies it nor guards
		// against null.
		return super.getScriptArgs() ;
	}

	/**
	 * 获得应用程序目录
	 *   @return 应用程序目录
	 */
	public String getProgramPath() {
		return super.getProgramPath() ;
	}

	/**
	 * 获得一个脚本临时数据存储文件夹, 用来给脚本存放临时数据使用
	 *   @return 临时数据存储路径
	 */
	public String getScriptDataPath() {
		return super.getScriptDataPath() ;
	}
	
	/**
	 * 获得程序用来存放临时数据和缓存文件的文件夹
	 *   @return 临时数据存储路径
	 */
	public String getDataPath() {
		return super.getDataPath() ;
	}
	
	/**
	 * 获得当前工程名, 这个变量存储了当前打开的QTrace工程名称
	 *   @return 工程目录名称
	 */
	public String getCurrentProject() {
		return super.getCurrentProject() ;
	}

	/**
	 * 获得当前工程根目录
	 *   @return 工程根目录
	 */
	public String getCurrentProjectSource() {
		return super.getCurrentProjectSource() ;
	}
	
	/**
	 * 加载脚本文件并返回生成的Groovy类
	 *   @param  classPath		脚本类路径
	 *   @param  scriptClassLoader	脚本classloader
	 */
	public Class loadScriptFile(String classPath, URLClassLoader scriptClassLoader) {
		// loadScriptFile and loadScript both take a URLClassLoader and return a Class. The first
		// names a class path and the second a file name, and each forwards to its own superclass
		// method.
		return super.loadScriptFile(classPath, scriptClassLoader) ;
	}
	
	public void loadLibraryFile(String libFile, Object thisObject) {
		super.loadLibraryFile(libFile, thisObject) ;
	}
	
	public Class loadScript(String fileName, URLClassLoader scriptClassLoader) {
		return super.loadScript(fileName, scriptClassLoader) ;
	}

	public void downloadURL(String strURL, String strSavePath, long waitSecond) {
		// The synchronous form takes a wait limit and returns nothing. The asynchronous form below
		// takes a listener instead and leaves reporting to it.
		super.downloadURL(strURL, strSavePath, waitSecond) ;
	}
	
	public void downloadURLASync(String strURL, String strSavePath, ActionListener actionListener) {
		super.downloadURLASync(strURL, strSavePath, actionListener) ;
	}
	
	/**
	 * Protected, so in Java terms only subclasses and classes in com.lanbevan.script can call
	 * these two. They are not part of the public surface that the other wrappers offer.
	 */
	protected Window getCurrentWindow() {
		return super.getCurrentWindow() ;
	}
	
	protected void setCurrentWindow(Window wndCurrent) {
		super.setCurrentWindow(wndCurrent) ;
	}

	public BrowserFrame openBrowser(String strURL, ScriptBrowserEvent browserEvent, boolean bShow) {
		// Both openBrowser overloads forward to their matching superclass overloads. The
		// two-argument form does not pass a bShow value here, so its display behaviour is decided
		// in GroovyBinderImpl.
		return super.openBrowser(strURL, browserEvent, bShow) ;
	}
	
	public BrowserFrame openBrowser(String strURL, ScriptBrowserEvent browserEvent) {
		return super.openBrowser(strURL, browserEvent) ;
	}
	
	public boolean showFile(String filePath, String mPos) {
		// showFile, showRemoteFile and showNetFile share the (location, mPos) shape and each
		// returns the inherited boolean result unchanged.
		return super.showFile(filePath, mPos) ;
	}
	
	public void refreshFile(String filePath, boolean discardModifiction) {
		super.refreshFile(filePath, discardModifiction) ;
	}

	public boolean showRemoteFile(String filePath, String mPos) {
		return super.showRemoteFile(filePath, mPos) ;
	}

	public String readRemoteFile(String filePath, int waitSecond) {
		// readRemoteFile and listRemoteFolder both take an int waitSecond, while downloadURL above
		// uses a long, so callers passing a long here need an explicit cast in Java.
		return super.readRemoteFile(filePath, waitSecond) ;
	}

	public ArrayList<HashMap<String, String>> listRemoteFolder(String folderPath, int waitSecond) {
		return super.listRemoteFolder(folderPath, waitSecond) ;
	}
	
	public boolean showNetFile(String strURL, String mPos) {
		return super.showNetFile(strURL, mPos) ;
	}

	public void searchSourceDefine(JFrame parentFrame, String defineWord, String relativePath, boolean bActiveMainUI) {
		// searchSourceDefine and searchSourceText return nothing. searchSourceAndReturn below
		// drops the bActiveMainUI flag and returns the inherited result map instead.
		super.searchSourceDefine(parentFrame, defineWord, relativePath, bActiveMainUI) ;
	}

	public void searchSourceText(JFrame parentFrame, String searchWord, String relativePath, boolean bActiveMainUI) {
		super.searchSourceText(parentFrame, searchWord, relativePath, bActiveMainUI) ;
	}

	public HashMap<String, Object> searchSourceAndReturn(JFrame parentFrame, String searchWord, String relativePath) {
		return super.searchSourceAndReturn(parentFrame, searchWord, relativePath) ;
	}

	public void addEventListener(ActionListener actionListener) {
		super.addEventListener(actionListener) ;
	}
	
	public void addEventListener(String eventType, ActionListener actionListener) {
		// The typed and untyped addEventListener overloads each forward to their own superclass
		// overload. removeEventListener takes only the listener, so any matching by event type is
		// left to GroovyBinderImpl.
		super.addEventListener(eventType, actionListener) ;
	}
	
	public void removeEventListener(ActionListener actionListener) {
		super.removeEventListener(actionListener) ;
	}
	
	public String registHttpServer(String path, HttpScriptHandler handler) {
		// The three registHttpServer overloads each forward to the superclass overload with the
		// same arguments. None supplies values for the omitted host address or custom handler
		// here; that is handled in GroovyBinderImpl.
		return super.registHttpServer(path, handler) ;
	}
	
	public String registHttpServer(String path, HttpScriptHandler handler, HttpServerCustomHandler customServerHandler) {
		return super.registHttpServer(path, handler, customServerHandler) ;
	}
	
	public String registHttpServer(String hostAddress, String path, HttpScriptHandler handler, HttpServerCustomHandler customServerHandler) {
		return super.registHttpServer(hostAddress, path, handler, customServerHandler) ;
	}
	
	public void unregistHttpServer(String path) {
		super.unregistHttpServer(path) ;
	}

	public String parseHtmlScript(String htmlScript, HttpScriptHandler handler) {
		return super.parseHtmlScript(htmlScript, handler) ;
	}
	
	public void registFileHandler(IScriptFileHandler handler) {
		// Registration and removal of file handlers and panel handlers come in pairs that forward
		// the same handler object, so removal must be given the instance that was registered.
		super.registFileHandler(handler) ;
	}
	
	public void unregistFileHandler(IScriptFileHandler handler) {
		super.unregistFileHandler(handler) ;
	}
	
	public void registPanelHandler(IPanelHandler handler) {
		super.registPanelHandler(handler) ;
	}
	
	public void unregistPanelHandler(IPanelHandler handler) {
		super.unregistPanelHandler(handler) ;
	}
	
	public String runSystemCommand(String cmd) {
		// This form returns the inherited String result. The listener form below returns void, so
		// any output from that form can only reach the caller through readListener.
		return super.runSystemCommand(cmd) ;
	}

	public void runSystemCommand(String cmd, ActionListener readListener) {
		super.runSystemCommand(cmd, readListener) ;
	}
	
	public void invokeAccelerator(String key) {
		super.invokeAccelerator(key) ;
	}

	public void closeScript(Object scriptObj) {
		super.closeScript(scriptObj) ;
	}

	//
	// Script library definitions
	//

	/**
	 *  Groovy Debug Library
	 */
	public static class GroovyDebug {
		/**
		 * Every GroovyDebug method forwards to the static _debug object, so dumps from any
		 * instance go through one shared target.
		 */
		public boolean isDebugVersion() {
			return _debug.isDebugVersion() ;
		}

		/**
		 * Package-private, like getMethodParaList, makeSearchKey, matchSearchKey and several
		 * Device methods. In Java, only code in com.lanbevan.script can call these.
		 */
		String _dump(Object value, int level, int maxLevel, String prefix) {
			return _debug._dump(value, level, maxLevel, prefix) ;
		}

		public void dumpVar(Object value, int level) {
			_debug.dumpVar(value, level) ;
		}

		public void dumpVar(Object value) {
			// The one-argument dumpVar forwards to _debug's own one-argument overload rather than
			// choosing a level here, so the default depth is decided there.
			_debug.dumpVar(value) ;
		}

		public void dumpClass(Object value) {
			_debug.dumpClass(value) ;
		}

		public void dumpClass(Object value, int deepLevel) {
			_debug.dumpClass(value, deepLevel) ;
		}

		public void dumpClass(Class value, int deepLevel) {
			// In Java, an argument whose static type is Class selects this overload over
			// dumpClass(Object, int) because it is more specific. For example,
			// dumpClass(String.class, 2) lands here, while dumpClass("abc", 2) goes to the Object
			// form.
			_debug.dumpClass(value, deepLevel) ;
		}
	}

	/**
	 *  Groovy UI library, delegates to the inherited UI implementation
	 *
	 */
	public class UI {
		public void showMainUI() {
			// GroovyBinder.super.ui names the ui field declared in GroovyBinderImpl, not this
			// class's ui field that holds the UI wrapper. Plain ui would resolve to that wrapper,
			// so a method like this one would call itself without end. Because UI is an inner
			// class, each instance forwards to the inherited ui of its own enclosing binder.
			GroovyBinder.super.ui.showMainUI() ;
		}

		public JFrame getMainUI() {
			return GroovyBinder.super.ui.getMainUI() ;
		}

		public void bringToFront(JFrame frame) {
			GroovyBinder.super.ui.bringToFront(frame) ;
		}

		public BrowserPanel createBrowserPanel(ScriptBrowserEvent browserEvent) {
			return GroovyBinder.super.ui.createBrowserPanel(browserEvent) ;
		}

		public Object createCodeEditor(String strSyntaxStyle) {
			return GroovyBinder.super.ui.createCodeEditor(strSyntaxStyle) ;
		}

		public JFrame createCommandToolFrame(String title) {
			return GroovyBinder.super.ui.createCommandToolFrame(title) ;
		}

		public boolean isHiddenTool(String toolName) {
			return GroovyBinder.super.ui.isHiddenTool(toolName) ;
		}

		public void editUML(String strFilePath, String strFileContent) {
			GroovyBinder.super.ui.editUML(strFilePath, strFileContent) ;
		}

		public boolean isDarkTheme() {
			return GroovyBinder.super.ui.isDarkTheme() ;
		}

		public boolean isDecorateSkin() {
			return GroovyBinder.super.ui.isDecorateSkin() ;
		}

		public void hideModellessDialog() {
			GroovyBinder.super.ui.hideModellessDialog() ;
		}

		public void showModellessDialog() {
			GroovyBinder.super.ui.showModellessDialog() ;
		}

		public void showToast(Component component, String text, int displayTimeMs, boolean closeByClick) {
			GroovyBinder.super.ui.showToast(component, text, displayTimeMs, closeByClick) ;
		}

		public void closeToast(Component component) {
			GroovyBinder.super.ui.closeToast(component) ;
		}

		public void setDefaultQTraceInstance() {
			GroovyBinder.super.ui.setDefaultQTraceInstance() ;
		}

		public Locale getLocale() {
			return GroovyBinder.super.ui.getLocale() ;
		}

		public String getString(String key) {
			return GroovyBinder.super.ui.getString(key) ;
		}

		public ArrayList<Object> selectList(String listTitle, ArrayList<Object> list) {
			// The two-argument selectList forwards to the superclass two-argument form rather than
			// to the four-argument overload below, so no initial value or owner window is chosen
			// in this class.
			return GroovyBinder.super.ui.selectList(listTitle, list) ;
		}

		public ArrayList<Object> selectList(String listTitle, ArrayList<Object> list, String initValue, Window wndOwner) {
			return GroovyBinder.super.ui.selectList(listTitle, list, initValue, wndOwner) ;
		}

		public HashMap<Object,Boolean> selectCheckList(String listTitle, ArrayList<Object> list, ArrayList<Object> checkedList, Window wndOwner) {
			// The checked items are passed as a separate list, and the result comes back as a map
			// from item to Boolean.
			return GroovyBinder.super.ui.selectCheckList(listTitle, list, checkedList, wndOwner) ;
		}

		public void highlightList(JList list, ArrayList<String> arrHighlight) {
			// The three highlight methods take the same ArrayList<String> of highlight values and
			// differ only in the Swing component they are given.
			GroovyBinder.super.ui.highlightList(list, arrHighlight) ;
		}

		public void highlightTable(JTable table, ArrayList<String> arrHighlight) {
			GroovyBinder.super.ui.highlightTable(table, arrHighlight) ;
		}
		
		public void highlightTree(JTree tree, ArrayList<String> arrHighlight) {
			GroovyBinder.super.ui.highlightTree(tree, arrHighlight) ;
		}
		
		public void setupTableToolTipManager(JTable table) {
			GroovyBinder.super.ui.setupTableToolTipManager(table) ;
		}
	}

	/**
	 * MethodDeclare is a plain data holder with package-private fields and no constructor or
	 * methods. All five fields start as null, so code in com.lanbevan.script that reads one must
	 * set it first or handle null.
	 */
	public static class MethodDeclare {
		String methodName ;
		String access ;	// access modifier
		/**
		 * Nothing in this class keeps paraMap and paraList in step; any code that fills them is
		 * responsible for that.
		 */
		HashMap<String,String> paraMap ;
		ArrayList<String> paraList ;
		String methodBody ;
	}

	/**
	 *  Groovy Editor library
	 *
	 */
	public static class Editor {
		/**
		 * Every Editor method forwards to the static _editor, so all Editor instances act on the
		 * same editor target.
		 */
		public String getCurrentFilePath() {
			return _editor.getCurrentFilePath() ;
		}

		public String getText() {
			return _editor.getText() ;
		}
		
		public void setText(String text) {
			_editor.setText(text) ;
		}		

		public void visitSourceStruct(StructNodeVisitor visitor) {
			_editor.visitSourceStruct(visitor) ;
		}

		public HashSet<String> getImportSet() {
			return _editor.getImportSet() ;
		}

		public String getPackage() {
			return _editor.getPackage() ;
		}

		/**
		 * This is the only Editor method that is not public, so from Java it is reachable only
		 * inside com.lanbevan.script.
		 */
		ArrayList<ArrayList<Object>> getMethodParaList(int pos) {
			return _editor.getMethodParaList(pos) ;
		}

		/**
		 *  Returns the position of the given definition
		 */
		public int getDefinePos(String defineWord, String type) {
			return _editor.getDefinePos(defineWord, type) ;
		}

		public int getCurrentPos() {
			// Positions are int offsets, and lines are converted through getLineOfOffset and
			// getLineEndOffset. For example, getLineEndOffset(getLineOfOffset(getCurrentPos()))
			// yields the offset at the end of the caret's line.
			return _editor.getCurrentPos() ;
		}

		public void setCurrentPos(int pos) {
			_editor.setCurrentPos(pos) ;
		}

		public int getSelectionStart() {
			return _editor.getSelectionStart() ;
		}

		public int getSelectionEnd() {
			return _editor.getSelectionEnd() ;
		}

		public int getCurrentLine() {
			return _editor.getCurrentLine() ;
		}

		public void setCurrentLine(int lineNo) {
			_editor.setCurrentLine(lineNo) ;
		}

		public int getLineOfOffset(int pos) {
			return _editor.getLineOfOffset(pos) ;
		}

		public int getLineEndOffset(int lineNo) {
			return _editor.getLineEndOffset(lineNo) ;
		}

		public void setSelection(int start, int end) {
			_editor.setSelection(start, end) ;
		}

		public String getCurrentSelectText() {
			return _editor.getCurrentSelectText() ;
		}

		public String getCurrentSelectTextWithFormat(String format) {
			// This forwards the format string unchanged; the plain getCurrentSelectText above
			// takes no format.
			return _editor.getCurrentSelectTextWithFormat(format) ;
		}

		public String getCurrentNodePath(boolean bClassPath) {
			return _editor.getCurrentNodePath(bClassPath) ;
		}

		public void replaceCurrentSelection(String text) {
			_editor.replaceCurrentSelection(text) ;
		}

		public HashMap<String,String> getJDoc() {
			return _editor.getJDoc() ;
		}

		public String getSyntaxStyle() {
			return _editor.getSyntaxStyle() ;
		}

		public void insertText(String text) {
			// The one-argument insertText forwards to _editor's one-argument overload instead of
			// computing a position here.
			_editor.insertText(text) ;
		}

		public void insertText(String text, int pos) {
			_editor.insertText(text, pos) ;
		}

		public void replaceRange(String text, int start, int end) {
			_editor.replaceRange(text, start, end) ;
		}

		public String getCurrentEditorId() {
			return _editor.getCurrentEditorId() ;
		}

		public HashMap<String, String> getEditorList() {
			return _editor.getEditorList() ;
		}

		public void selectEditor(String id, String filePath, ActionListener listener) {
			_editor.selectEditor(id, filePath, listener) ;
		}

		public void selectEditor(String id, String filePath) {
			// The two-argument form supplies a null listener by calling _editor directly, not by
			// calling the three-argument overload above.
			_editor.selectEditor(id, filePath, null) ;
		}

		public void setWorkEditor(String id, String filePath) {
			_editor.setWorkEditor(id, filePath) ;
		}
	}

	/**
	 *  Groovy Project library
	 */
	public static class Project {
		/**
		 * Every Project method forwards to the static _project, so all instances report on the
		 * same project target.
		 */
		public String getProjectName() {
			return _project.getProjectName() ;
		}

		public String getProjectPath() {
			return _project.getProjectPath() ;
		}

		public String getProjectScriptDataPath() {
			return _project.getProjectScriptDataPath() ;
		}

		public String getProjectDataPath() {
			return _project.getProjectDataPath() ;
		}

		public ArrayList<String> getSourceList() {
			return _project.getSourceList() ;
		}
		
		public HashMap<String, String> getCurrentProjectConfigure() {
			return _project.getCurrentProjectConfigure() ;
		}
	}

	/**
	 *  Database library
	 */
	public static class Database {
		/**
		 * Declared static, so scripts can call Database.setupSqliteDatabase without going through
		 * the database field. Calling it through the field also works, because Java resolves
		 * static calls by the declared type.
		 */
		public static HashMap<String, Object> setupSqliteDatabase(String strDbPath, String initString) {
			return _database.setupSqliteDatabase(strDbPath, initString) ;
		}
	}

	/**
	 *  Dispatch library
	 */
	public static class Message {
		/**
		 * Every Message method forwards to the static _handler, so registrations and invocations
		 * made through any instance act on the same target.
		 */
		public boolean isRegisted(String messageClazz) {
			return _handler.isRegisted(messageClazz) ;
		}

		public boolean regist(String messageClazz, IScriptHandler listener) {
			return _handler.regist(messageClazz, listener) ;
		}

		public boolean remove(String messageClazz, IScriptHandler listener) {
			return _handler.remove(messageClazz, listener) ;
		}

		public Object invoke(String messageClazz, String cmd, HashMap<?,?> args) {
			// In Java, a call whose third argument is statically a HashMap, such as invoke("c",
			// "x", map), picks the HashMap overload. A call such as invoke("c", "x", 1, "y") picks
			// this varargs form, with args arriving as an Object[] of length 2.
			return _handler.invoke(messageClazz, cmd, args) ;
		}

		public Object invoke(String messageClazz, String cmd, Object ... args) {
			return _handler.invoke(messageClazz, cmd, args) ;
		}

		public ArrayList<Object> invokeAll(String messageClazz, String cmd, HashMap<?,?> args) {
			return _handler.invokeAll(messageClazz, cmd, args) ;
		}

		public ArrayList<Object> invokeAll(String messageClazz, String cmd, Object ... args) {
			// The invokeAll overloads follow the same selection as invoke but return an
			// ArrayList<Object>.
			return _handler.invokeAll(messageClazz, cmd, args) ;
		}
		
		public ArrayList<IScriptHandler> getHandlerList(String messageClazz) {
			return _handler.getHandlerList(messageClazz) ;
		}
	}

	/**
	 *  Interprocess communication library
	 */
	public static class IPCMessage {
		public String regist(ActionListener listener) {
			// No field of GroovyBinder holds an IPCMessage, so callers create one with new
			// GroovyBinder.IPCMessage(). Each instance forwards to the static _IPCmessage.
			return _IPCmessage.regist(listener) ;
		}

		public int getSocketPort() {
			return _IPCmessage.getSocketPort() ;
		}

		public void sendMessage(String clientId, Object pkg) {
			_IPCmessage.sendMessage(clientId, pkg) ;
		}

		public Object syncIpc(String clientId, Object order, Object pkg, long timeout) {
			// syncIpc takes a long timeout and returns the inherited result. asyncIpc below
			// returns nothing and takes a listener instead.
			return _IPCmessage.syncIpc(clientId, order, pkg, timeout) ;
		}

		public void asyncIpc(String clientId, Object order, Object pkg, ActionListener listener) {
			_IPCmessage.asyncIpc(clientId, order, pkg, listener) ;
		}

		public void replyAsyncIpc(String clientId, String orderId, Object pkg, boolean finished) {
			_IPCmessage.replyAsyncIpc(clientId, orderId, pkg, finished) ;
		}
	}

	/**
	 *  Search library
	 */
	public static class Search {
		Object makeSearchKey(String searchWord) {
			// Both Search methods are package-private. matchSearchKey takes an Object key, the
			// same type makeSearchKey returns, so a key can be built once and passed to it with
			// each search word.
			return _search.makeSearchKey(searchWord) ;
		}

		boolean matchSearchKey(Object key, String searchWord) {
			return _search.matchSearchKey(key, searchWord) ;
		}
	}

	/**
	 * Utils
	 */
	public static class Utils {
		public HashMap<String, Object> parseMainClass(String filePath) {
			// Every Utils method forwards to the static _utils, so all instances share that
			// target.
			return _utils.parseMainClass(filePath) ;
		}

		public ArrayList<HashMap<String, Object>> parseTopClasses(String filePath) {
			return _utils.parseTopClasses(filePath) ;
		}

		public void visitSourceStruct(String fileContent, String fileName, StructNodeVisitor visitor) {
			// Unlike Editor.visitSourceStruct, this takes the content and file name explicitly
			// instead of using the current editor.
			_utils.visitSourceStruct(fileContent, fileName, visitor) ;
		}

		public HashSet<String> getImportSet(String fileContent, String fileName) {
			return _utils.getImportSet(fileContent, fileName) ;
		}

		public String getSourceText(String editorId) {
			return _utils.getSourceText(editorId) ;
		}

		public String getSourceFile(String editorId) {
			return _utils.getSourceFile(editorId) ;
		}

		public ArrayList<String> getFileExplorerSelectedFiles() {
			return _utils.getFileExplorerSelectedFiles() ;
		}

		public ArrayList<String> getRemoteFileExplorerSelectedFiles() {
			return _utils.getRemoteFileExplorerSelectedFiles() ;
		}

		public void setEditorMarkRange(String editorId, List<int[]> markRange) {
			_utils.setEditorMarkRange(editorId, markRange) ;
		}

		public boolean isDemoVersion() {
			return _utils.isDemoVersion() ;
		}

		public String getQTraceVersion() {
			return _utils.getQTraceVersion() ;
		}

		public long getValue(String strExpress) {
			return _utils.getValue(strExpress) ;
		}

		public String readTextFile(String filePath) {
			return _utils.readTextFile(filePath) ;
		}

		public ArrayList<HashMap<String, String>> readIniFile(String filePath) {
			return _utils.readIniFile(filePath) ;
		}

		public boolean writeIniFile(String filePath, List<HashMap<String, String>> iniList) {
			// readIniFile returns an ArrayList of the same map type that writeIniFile accepts as a
			// List, so a read result can be passed straight back after editing.
			return _utils.writeIniFile(filePath, iniList) ;
		}

		public boolean saveTextFile(String filePath, String content) {
			return _utils.saveTextFile(filePath, content) ;
		}

		public void addAutoCleanCachePath(String cachePath) {
			_utils.addAutoCleanCachePath(cachePath) ;
		}
		
		public void callPlugin(String strPlugin, HashMap<String, Object> config, ActionListener actionListener) {
			_utils.callPlugin(strPlugin, config, actionListener) ;
		}
		
		public void callLogcatScript(String strLogcatScript, HashMap<String, Object> config, ActionListener actionListener) {
			_utils.callLogcatScript(strLogcatScript, config, actionListener) ;
		}
		
		public void runInScriptThread(Runnable runnable) {
			// The Runnable is handed over as given; the thread it runs on is decided by _utils.
			_utils.runInScriptThread(runnable) ;
		}
		
		public Object newInstance(String classPath, Object[] paras) {
			// paras is a plain Object[] rather than varargs, so Java callers must wrap constructor
			// arguments in an array, for example new Object[]{1, "a"}.
			return _utils.newInstance(classPath, paras) ;
		}
		
		public int getKeyModifier() {
			return _utils.getKeyModifier() ;
		}
		
		public LogCatScriptHandler getMainLogCatHandler() {
			return _utils.getMainLogCatHandler() ;
		}
		
		public HashMap<String, LogCatScriptHandler> getLogCatHandlerMap() {
			return _utils.getLogCatHandlerMap() ;
		}
	}

	/**
	 * Device or Debugger related
	 */
	public static class Device {
		public HashMap<String, String> getProcessMap() {
			// Every Device method forwards to the static _device. The package-private methods
			// among them cannot be called from Java outside com.lanbevan.script.
			return _device.getProcessMap() ;
		}

		public String getProcessPid(String pname) {
			return _device.getProcessPid(pname) ;
		}

		public String selectProcess(Window wndOwner) {
			return _device.selectProcess(wndOwner) ;
		}

		public String captureTraceView(String output, String stopFile, String deviceId, String selectProcess, ActionListener listener, Window wndOwner) {
			// All six arguments are forwarded unchanged. The String result comes back from
			// _device, and stopTraceView below forwards to _device with no arguments.
			return _device.captureTraceView(output, stopFile, deviceId, selectProcess, listener, wndOwner) ;
		}

		public void stopTraceView() {
			_device.stopTraceView() ;
		}

		public String getADBCmd() {
			return _device.getADBCmd() ;
		}

		public String getADBDevicePara() {
			return _device.getADBDevicePara() ;
		}

		public void startDebug(Window wndOwner) {
			_device.startDebug(wndOwner) ;
		}

		void setBreakHandler(ActionListener listener) {
			// This has no public counterpart in Device, so from Java outside the package no break
			// handler can be set through this class.
			_device.setBreakHandler(listener) ;
		}

		public boolean isDeviceConnected() {
			return _device.isDeviceConnected() ;
		}

		void setBreak(String classPath, String methodName, String line, String variable, String type) {
			_device.setBreak(classPath, methodName, line, variable, type) ;
		}

		void setUMLTrace(Window wndOwner, String classPath) {
			_device.setUMLTrace(wndOwner, classPath) ;
		}

		public void stopDebug() {
			_device.stopDebug() ;
		}

		public Object getVM() {
			return _device.getVM() ;
		}

		HashMap<String,Object> getCurrentThreadFrame() {
			return _device.getCurrentThreadFrame() ;
		}

		void setCurrentThreadFrame(Object threadRef, int frameIdx) {
			// This pairs with getCurrentThreadFrame above: the getter returns a map, while the
			// setter takes a thread reference and an int frame index.
			_device.setCurrentThreadFrame(threadRef, frameIdx) ;
		}

		public List<?> searchClasses(String text) {
			return _device.searchClasses(text) ;
		}

		String getInstanceExpression(Object obj) {
			return _device.getInstanceExpression(obj) ;
		}

		Object getInstanceByInstanceExpression(String exp) {
			return _device.getInstanceByInstanceExpression(exp) ;
		}

		HashMap<String,Object> evalExpression(String exp) {
			return _device.evalExpression(exp) ;
		}

		public void addWatchExpression(String exp) {
			_device.addWatchExpression(exp) ;
		}

		public void showExpressionResult(Object result) {
			_device.showExpressionResult(result) ;
		}

		public void inspectVariables(List<?> varRefList) {
			_device.inspectVariables(varRefList) ;
		}

		public void runAdb(String parameter, ActionListener listener) {
			// The listener form returns void, so any output reaches the caller only through the
			// listener. The one-argument form below returns the inherited String result instead.
			_device.runAdb(parameter, listener) ;
		}

		public String runAdb(String parameter) {
			return _device.runAdb(parameter) ;
		}
	}
}
