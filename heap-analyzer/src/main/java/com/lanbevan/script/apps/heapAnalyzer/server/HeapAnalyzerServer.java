/*
 * Serves queries on a loaded Java heap dump to a peer over an IPC connection. The run method
 * connects, and every incoming command, sync or async, goes through one dispatcher. That
 * dispatcher maps a command string and its parameter, either a plain string or a map, onto a
 * method here or onto the hprof query agent. A dump must be opened first; opening builds the
 * snapshot, OQL engine and query agent that the query commands read, and until then only opening
 * and configuring do anything while the rest answer null. Objects travel as display strings or hex
 * id strings, and getIdValue cuts the id back out of either form before each lookup. Two static
 * flags, set by the configure command, decide whether instances with no referrer or no root path
 * are counted and listed.
 */
package com.lanbevan.script.apps.heapAnalyzer.server;

import com.lanbevan.service.IpcClient;
import com.sun.tools.hat.internal.model.HackJavaValue;
import com.sun.tools.hat.internal.model.JavaBoolean;
import com.sun.tools.hat.internal.model.JavaChar;
import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaDouble;
import com.sun.tools.hat.internal.model.JavaField;
import com.sun.tools.hat.internal.model.JavaFloat;
import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaObject;
import com.sun.tools.hat.internal.model.JavaObjectArray;
import com.sun.tools.hat.internal.model.JavaObjectHelper;
import com.sun.tools.hat.internal.model.JavaStatic;
import com.sun.tools.hat.internal.model.JavaThing;
import com.sun.tools.hat.internal.model.JavaThingHelper;
import com.sun.tools.hat.internal.model.JavaValue;
import com.sun.tools.hat.internal.model.JavaValueArray;
import com.sun.tools.hat.internal.model.ReferenceChain;
import com.sun.tools.hat.internal.model.Snapshot;
import com.sun.tools.hat.internal.oql.OQLEngine;
import com.sun.tools.hat.internal.oql.OQLException;
import com.sun.tools.hat.internal.oql.ObjectVisitor;
import com.sun.tools.hat.internal.parser.Reader;
import com.sun.tools.hat.internal.server.PlatformClasses;
import com.sun.tools.hat.internal.server.QueryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Holds one snapshot at a time; each successful open_hprof replaces the three fields below, and
 * every query method assumes they are set.
 */
public class HeapAnalyzerServer {
    Snapshot mSnapshot = null;
    OQLEngine mOqlEngine = null;
    QueryAgent mQueryAgent = null;

    /**
     * Both flags are static, so values set by configure carry over to later opened dumps. They
     * filter what getInstanceCount and searchDisplayInstances count and list. When the root-path
     * flag is off, root-path filtering applies and the referrer flag is not consulted.
     */
    public static boolean mShowInstanceWithoutReference = false;
    public static boolean mShowInstanceWithoutRootPath = true;

    /**
     * Joins an object's display text to the names of the fields through which it refers onward,
     * giving entries such as obj(->mNext,mPrev).
     */
    public static String REF_VARIABLE_TAG = "(->";
    public static HeapAnalyzerServer mHeapAnalyzerServer = null;

    /**
     * The first two arguments are the address and port handed to connectServer. An optional third
     * argument equal to test opens a local dump at startup.
     */
    public static void main(String args[]) throws IOException, OQLException {
        mHeapAnalyzerServer = new HeapAnalyzerServer();
        mHeapAnalyzerServer.run(args);
    }

    void run(String[] args) {
        IpcClient socketClient = new IpcClient();
        // Async and sync messages share onIpcHandler; the async path sends the result back through
        // replyAsyncIpc, while the sync path returns it directly.
        socketClient.connectServer(args[0], Integer.valueOf(args[1]), new IpcClient.ClientMessageListener() {
            @Override
            public void onReceiveMessage(Object obj) {
                System.out.println("Client Reciver:" + obj.toString());
            }

            @Override
            public void onAsyncIpcMessage(Object cmd, Object para, String ipcId) {
                Object ret = onIpcHandler(cmd, para, ipcId);
                socketClient.replyAsyncIpc(ipcId, ret, true);
            }

            @Override
            public Object onSyncIpcMessage(Object cmd, Object para, String ipcId) {
                return onIpcHandler(cmd, para, ipcId);
            }

            // Returns null for a null command, an unknown command, open_hprof, configure, a failed
            // OQL query, and any query command sent while no dump is open.
            Object onIpcHandler(Object cmd, Object para, String ipcId) {
                String command = (String) cmd;
                if (command == null) {
                    return null;
                }
                // The parameter is the file path. Read errors are only printed, so the peer gets
                // no signal of failure apart from later queries answering null.
                if (command.equals("open_hprof")) {
                    openHprof(para.toString());
                }
                else {
                    // Map parameters are cast to cmdPara, while plain string parameters leave it
                    // null. Commands that read keys from cmdPara therefore expect the peer to send
                    // a map.
                    HashMap<String, Object> cmdPara = null;
                    if (para instanceof HashMap) {
                        cmdPara = (HashMap<String, Object>) para;
                    }
                    // configure is handled before the snapshot check, so flags can be set before
                    // any dump is opened. Afterwards it matches no branch below and yields null.
                    if (command.equals("configure")) {
                        onConfigure(cmdPara);
                    }

                    if (mSnapshot == null) {
                        return null;
                    }

                    // oql returns rows of [id, display], while exec returns the query agent's HTML
                    // rendering of the same query.
                    if (command.equals("oql")) {
                        try {
                            return execOql(para.toString());
                        } catch (OQLException e) {
                            e.printStackTrace();
                        }
                        return null;
                    } else if (command.equals("exec")) {
                        try {
                            return execOqlHtml(para.toString());
                        } catch (OQLException e) {
                            e.printStackTrace();
                        }
                        return null;
                    } else if (command.equals("allClass")) {
                        // platform and emptyClass both default to true, so an empty map lists
                        // every class.
                        return getAllClasses((Boolean) getParaValue(cmdPara, "platform", true),
                                (Boolean) getParaValue(cmdPara, "emptyClass", true));
                    } else if (command.equals("html:class")) {
                        // The html: commands pass the raw string parameter to QueryAgent and
                        // return its HTML output.
                        return mQueryAgent.queryClass(mSnapshot, para.toString());
                    } else if (command.equals("html:object")) {
                        return mQueryAgent.queryObject(mSnapshot, para.toString());
                    } else if (command.equals("html:instances")) {
                        // The two instance queries differ only in the boolean passed to
                        // queryInstances. A clicked link sends its id as a String, not a map.
                        return mQueryAgent.queryInstances(mSnapshot, cmdPara != null ? (String) cmdPara.get("query") : para.toString(), false);
                    } else if (command.equals("html:allinstances")) {
                        return mQueryAgent.queryInstances(mSnapshot, cmdPara != null ? (String) cmdPara.get("query") : para.toString(), true);
                    } else if (command.equals("html:refsbytype")) {
                        return mQueryAgent.queryRefsByType(mSnapshot, para.toString());
                    } else if (command.equals("html:roots")) {
                        // roots and allroots differ only in the boolean passed to queryRoots.
                        return mQueryAgent.queryRoots(mSnapshot, para.toString(), false);
                    } else if (command.equals("html:allroots")) {
                        return mQueryAgent.queryRoots(mSnapshot, para.toString(), true);
                    } else if (command.equals("html:reachablefrom")) {
                        return mQueryAgent.queryReachableFrom(mSnapshot, para.toString());
                    }
                    else if (command.equals("searchClasses")) {
                        // key is optional. A null key keeps every class, and a regex: prefix turns
                        // on pattern matching.
                        String strKey = (String) cmdPara.get("key");
                        return searchAllClasses((Boolean) getParaValue(cmdPara, "platform", true),
                                (Boolean) getParaValue(cmdPara, "emptyClass", true), strKey);
                    }
                    else if (command.equals("instanceCount")) {
                        // class may be one id string or a vector of them; either way the result
                        // maps each given id to its count. Unlike allClass,
                        // onlyInstancesWithRootPath defaults to true here, which forces a root
                        // search per instance.
                        if (cmdPara.get("class") instanceof String) {
                            return getInstanceCount((String) cmdPara.get("class"),
                                    (boolean) getParaValue(cmdPara, "onlyInstancesWithRootPath", true));
                        } else {
                            return getInstanceCount((Vector<String>) cmdPara.get("class"),
                                    (boolean) getParaValue(cmdPara, "onlyInstancesWithRootPath", true));
                        }
                    }
                    else if (command.equals("searchInstances")) {
                        // variablePath may be a dotted string or a vector. withDisplay and
                        // includeSubclasses default to false, so the plain result is a list of id
                        // strings.
                        String strClass = (String) cmdPara.get("class");
                        String strKey = (String) cmdPara.get("key");
                        return searchDisplayInstances(strClass, getVariablePath(cmdPara.get("variablePath")), strKey,
                                (Boolean) getParaValue(cmdPara, "withDisplay", false),
                                (Boolean) getParaValue(cmdPara, "includeSubclasses", false));
                    }
                    else if (command.equals("variableOfInstances")) {
                        // The result maps each requested id string, exactly as sent, to the value
                        // found along the path.
                        return queryVariableOfInstances((Vector<String>) cmdPara.get("instances"),
                                getVariablePath(cmdPara.get("variablePath")));
                    }
                    else if (command.equals("elements")) {
                        return getElements((String) cmdPara.get("instance"));
                    }
                    else if (command.equals("reference")) {
                        return getReferences((String) cmdPara.get("instance"),
                                (Boolean) getParaValue(cmdPara, "includeWeak", false));
                    }
                    else if (command.equals("ownedBy")) {
                        // checkLevel is read through toString, so either a number or a numeric
                        // string works. It defaults to 10 referrer hops.
                        int checkLevel = Integer.valueOf(getParaValue(cmdPara,"checkLevel", "10").toString());
                        return checkOwnedBy((Vector<String>) cmdPara.get("instances"),
                                (Boolean) getParaValue(cmdPara, "includeWeak", false),
                                (String) cmdPara.get("owned"), checkLevel);
                    }
                    else if (command.equals("hasRootPath")) {
                        // As with instanceCount, one id gives a Boolean and a vector gives an
                        // id-to-Boolean map. includeWeak defaults to false.
                        if (cmdPara.get("instance") instanceof String) {
                            return hasRootPath((String) cmdPara.get("instance"),
                                    (boolean) getParaValue(cmdPara, "includeWeak", false));
                        } else {
                            return hasRootPath((Vector<String>) cmdPara.get("instance"),
                                    (boolean) getParaValue(cmdPara, "includeWeak", false));
                        }
                    }
                    else if (command.equals("rootPath")) {
                        // rootPath and allObjectsToRoot each take a single instance id.
                        return getRootPaths((String) cmdPara.get("instance"),
                                (Boolean) getParaValue(cmdPara, "includeWeak", false));
                    }
                    else if (command.equals("allObjectsToRoot")) {
                        return getAllObjsToRoot((String) cmdPara.get("instance"));
                    }
                }
                return null;
            }
        });

        // Test mode opens the first of the first two fixed local dump paths that exists, else the
        // last path without checking it, then tells the peer to update.
        if (args.length >= 3 && args[2].equals("test")) {
            if (new File("/home/devuser/.LanbeVan/ScriptData/HeapAnalyzer/test.hprof").exists()){
                openHprof("/home/devuser/.LanbeVan/ScriptData/HeapAnalyzer/test.hprof");
            }
            else if (new File("/home/devuser/openfile.hprof").exists()){
                openHprof("/home/devuser/openfile.hprof");
            }
            else {
                openHprof("/home/testuser/work/test.hprof");
            }
            socketClient.sendMessage("update");
        }
    }

    /**
     * Falls back to the default only when the key is absent or mapped to null, so a present false
     * is kept. cmdPara must be a map here, not null.
     */
    Object getParaValue(HashMap<String, Object> cmdPara, String key, Object defaultValue) {
        Object ret = cmdPara.get(key);
        if (ret == null ) {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Clearing the snapshot and engine first means a failed read leaves mSnapshot null. The
     * handler then answers null to query commands instead of querying the previous dump.
     */
    void openHprof(String file) {
        mSnapshot = null;
        mOqlEngine = null;
        try {
            mSnapshot = Reader.readFile(file, true, 0);
            mSnapshot.resolve(true);
            mOqlEngine = new OQLEngine(mSnapshot);
            mQueryAgent = new QueryAgent(mSnapshot);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A string path such as mList.mHead.value is split on dots into mList, mHead and value. A
     * vector is used as it is, and null stays null, which callers treat as no path.
     */
    Vector<String> getVariablePath(Object objPath) {
        Vector<String> paths;
        if (objPath instanceof String) {
            paths = new Vector<>();
            for (String item : objPath.toString().split("[\\.]")) {
                paths.add(item);
            }
        } else {
            paths = (Vector<String>) objPath;
        }
        return paths;
    }

    //return row (instanceid, display)
    Vector<Vector<Object> > execOql(String oql) throws OQLException {
        // The engine flag is static and shared by every query, so it is switched on only around
        // this one call.
        OQLEngine.mReturnJavaResult = true;
        Vector<Vector<Object> > ret = new Vector<>();
        try {
            // Each result becomes one [id, display] row. Results that are none of the three heap
            // types, such as classes or plain values, get an empty id. An exception from one
            // result is swallowed, so only that row is lost.
            mOqlEngine.executeQuery(oql, new ObjectVisitor() {
                @Override
                public boolean visit(Object o) {
                    try {
                        Vector item = new Vector();
                        if (o instanceof JavaObject) {
                            item.add(((JavaObject) o).getIdString());
                        } else if (o instanceof JavaObjectArray) {
                            item.add(((JavaObjectArray) o).getIdString());
                        } else if (o instanceof JavaValueArray) {
                            item.add(((JavaValueArray) o).getIdString());
                        } else {
                            item.add("");
                        }
                        item.add(o.toString());
                        ret.add(item);
                    } catch (Exception e) {}
                    return false;
                }
            });
        } finally {
            // Reset even when the query fails.
            OQLEngine.mReturnJavaResult = false;
        }
        return ret;
    }

    String execOqlHtml(String oql) throws OQLException {
        // Goes through the query agent, so the result is an HTML string rather than id rows.
        return mQueryAgent.queryOql(mOqlEngine, oql);
    }

    //return class name list
    Vector<String> getAllClasses(boolean showPlatform, boolean showEmptyClass) {
        // Each entry reads name[id](count), for example Foo[0x1a2b](3); classes whose id is -1
        // omit the bracket part. getIdValue recovers 0x1a2b from such an entry.
        Iterator<JavaClass> classes = mSnapshot.getClasses();
        Vector<String> ret = new Vector<>();
        while (classes.hasNext()) {
            JavaClass clazz = classes.next();
            if (!showPlatform) {
                if (PlatformClasses.isPlatformClass(clazz)) {
                    continue;
                }
            }
            String item = clazz.getName();
            if (clazz.getId() != -1) {
                item += "[" + clazz.getIdString() + "]";
            }
            // The count is taken before the empty-class filter, so every listed class pays for a
            // count. Passing false means a per-instance root search happens only when the global
            // root-path flag is off.
            int count = getInstanceCount(clazz, false);
            if (!showEmptyClass) {
                if (count <= 0) {
                    continue;
                }
            }
            item += "(" + String.valueOf(count) + ")";
            ret.add(item);
        }
        return ret;
    }

    /**
     * Uses the same platform and empty filters and the same name[id] text as getAllClasses, but
     * returns [name[id], count] rows and can filter by key.
     */
    Vector<Vector<Object> > searchAllClasses(boolean showPlatform, boolean showEmptyClass, String key) {
        Iterator<JavaClass> classes = mSnapshot.getClasses();
        Vector<Vector<Object>> ret = new Vector<>();

        boolean regex = false;
        // A key of regex:Foo.* keeps a class whose whole name[id] string matches Foo.*. Any key,
        // pattern or not, also keeps a class whose name[id] contains it literally.
        if (key != null && key.startsWith("regex:")) {
            regex = true;
            key = key.substring("regex:".length());
        }
        while (classes.hasNext()) {
            JavaClass clazz = classes.next();
            if (!showPlatform) {
                if (PlatformClasses.isPlatformClass(clazz)) {
                    continue;
                }
            }
            String item = clazz.getName();
            if (clazz.getId() != -1) {
                item += "[" + clazz.getIdString() + "]";
            }
            if (key != null) {
                if (!(regex && item.matches(key)) && !item.contains(key)) {
                    continue;
                }
            }
            int count = getInstanceCount(clazz, false);
            if (!showEmptyClass && count <= 0) {
                continue;
            }

            Vector<Object> line = new Vector<>();
            line.add(item);
            line.add(count);
            ret.add(line);
        }
        return ret;
    }

    //return class id (0x554. count)
    HashMap<String, Integer> getInstanceCount(Vector<String> classVector, boolean onlyInstancesWithRootPath) {
        // Ids go through getIdValue for the lookup, but the map keys are the strings as given. An
        // unknown class counts as 0.
        HashMap<String, Integer> ret = new HashMap<>();
        for (String strId : classVector) {
            JavaClass clazz = mSnapshot.findClass(getIdValue(strId));
            ret.put(strId, getInstanceCount(clazz, onlyInstancesWithRootPath));
        }
        return ret;
    }
    HashMap<String, Integer> getInstanceCount(String classId, boolean onlyInstancesWithRootPath) {
        HashMap<String, Integer> ret = new HashMap<>();

        JavaClass clazz = mSnapshot.findClass(getIdValue(classId));
        ret.put(classId, getInstanceCount(clazz, onlyInstancesWithRootPath));
        return ret;
    }

    /**
     * Three counting modes. If root paths are required, globally or by onlyInstancesWithRootPath,
     * every instance needs a full root search, which is the costly mode. Otherwise, with
     * mShowInstanceWithoutReference true, the class's stored count is used; with it false, only
     * instances with at least one referrer are counted. A class missing from the snapshot counts 0.
     */
    private int getInstanceCount(JavaClass clazz, boolean onlyInstancesWithRootPath) {
        int count = 0;
        if (clazz == null) {
            return count;
        }
        // With the defaults (root-path flag true, reference flag false, parameter false) neither
        // the root search nor the stored count is used; the referrer-counting branch runs.
        if (!mShowInstanceWithoutRootPath || onlyInstancesWithRootPath) {
            Enumeration objects = clazz.getInstances(false);
            while (objects.hasMoreElements()) {
                JavaHeapObject thing = (JavaHeapObject) objects.nextElement();
                if (!hasRootPath(thing, false)) {
                    continue;
                }
                count++;
            }
        } else {
            if (mShowInstanceWithoutReference) {
                count = clazz.getInstancesCount(false);
            } else {
                Enumeration objects = clazz.getInstances(false);
                while (objects.hasMoreElements()) {
                    JavaHeapObject thing = (JavaHeapObject) objects.nextElement();
                    // An instance counts if its referrer array is non-empty, whatever kind of
                    // reference that is.
                    JavaThing[] refers = thing.getRefererArray();
                    if (refers != null && refers.length > 0) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns ids, or [id, display] rows when withDisplay is set, for instances of one class and
     * optionally all its subclasses. Results are filtered by the static visibility flags and by
     * key. With a path, key is tested against the value reached along it; without one, against the
     * instance's display string.
     */
    Vector<?> searchDisplayInstances(String classId, Vector<String> variablePath, String key,
                                        boolean withDisplay, boolean includeSubclass) {
        // The class id may be a whole list entry such as Foo[0x1a2b](3). An unknown class puts a
        // null in the list, which the loop below skips.
        classId  = getIdValue(classId);
        JavaClass clazz = mSnapshot.findClass(classId);
        ArrayList<JavaClass> classes = new ArrayList<>();
        classes.add(clazz);
        Vector<Vector<Object>> retWithDisplay = new Vector<>();
        Vector<String> ret = new Vector<>();
        boolean regex = false;

        if (key != null && key.startsWith("regex:")) {
            regex = true;
            key = key.substring("regex:".length());
        }
        // Breadth-first walk of subclasses: each class taken from the front has its direct
        // subclasses added and queued, so children come before grandchildren in the list.
        if (includeSubclass) {
            LinkedList<JavaClass> workList = new LinkedList<>();
            workList.add(clazz);
            while (workList.size() > 0) {
                JavaClass check = workList.get(0);
                workList.removeFirst();
                for (JavaClass subclass : check.getSubclasses()) {
                    classes.add(subclass);
                    workList.add(subclass);
                }
            }
        }

        for (JavaClass clazzCheck : classes) {
            if (clazzCheck == null) {
                continue;
            }
            Enumeration objects = clazzCheck.getInstances(false);
            while (objects.hasMoreElements()) {
                JavaHeapObject thing = (JavaHeapObject) objects.nextElement();
                // Applies the same static-flag rules as getInstanceCount, but without its per-call
                // override. A root search runs only when the root-path flag is off, and the
                // referrer check runs only when the reference flag is also off.
                if (!mShowInstanceWithoutRootPath) {
                    if (!hasRootPath(thing, false))
                        continue;
                } else if (!mShowInstanceWithoutReference) {
                    JavaThing[] refers = thing.getRefererArray();
                    if (refers == null || refers.length <= 0) {
                        continue;
                    }
                }
                if (key == null) {
                    if (withDisplay) {
                        Vector<Object> item = new Vector<>();
                        item.add(JavaThingHelper.getIdString(thing));
                        item.add(thing.toString());
                        retWithDisplay.add(item);
                    } else {
                        ret.add(JavaThingHelper.getIdString(thing));
                    }
                } else {
                    if (variablePath == null) {
                        // Same rule as in searchAllClasses: the pattern must match the whole
                        // string, or the key must occur in it literally.
                        if ((regex && thing.toString().matches(key)) || thing.toString().contains(key)) {
                            if (withDisplay) {
                                Vector<Object> item = new Vector<>();
                                item.add(JavaThingHelper.getIdString(thing));
                                item.add(thing.toString());
                                retWithDisplay.add(item);
                            } else {
                                ret.add(JavaThingHelper.getIdString(thing));
                            }
                        }
                    } else {
                        // Walks the path from the instance. On an object, the step reads the field
                        // named by the path element. On an object array, it ignores the name and
                        // moves to element 0. On a primitive array, it takes element 0 and stops.
                        // A class, null or primitive value ends the walk. Example: for
                        // mItems.mName where mItems is an Object[], the first step yields the
                        // array, the second moves to element 0, and key is tested on that
                        // element's display text.
                        JavaThing currentNode = thing;
                        Object value = null;
                        for (String item : variablePath) {
                            if (currentNode == null || currentNode instanceof JavaClass) {
                                break;
                            } else if (currentNode instanceof JavaValueArray) {
                                value = JavaObjectHelper.getValueArrayElement((JavaValueArray) currentNode, 0);
                                break;
                            } else if (currentNode instanceof JavaObjectArray) {
                                currentNode = JavaObjectHelper.getObjectArrayElement((JavaObjectArray) currentNode, 0);
                            } else if (currentNode instanceof JavaObject) {
                                currentNode = ((JavaObject) currentNode).getField(item);
                            } else {
                                if (currentNode instanceof JavaValue) {
                                    value = currentNode;
                                }
                                break;
                            }
                        }
                        // When the walk left value unset, the node reached is tested, so a path
                        // ending on an object compares its display string. A null node never
                        // matches.
                        if (value == null) {
                            value = currentNode;
                        }
                        if (value != null && ((regex && value.toString().matches(key)) || value.toString().contains(key))) {
                            if (withDisplay) {
                                Vector<Object> item = new Vector<>();
                                item.add(JavaThingHelper.getIdString(thing));
                                item.add(thing.toString());
                                retWithDisplay.add(item);
                            } else {
                                ret.add(JavaThingHelper.getIdString(thing));
                            }
                        }
                    }
                }

            }
        }

        // The return type follows withDisplay: rows of [id, display] or plain id strings.
        if (withDisplay) {
            return retWithDisplay;
        } else {
            return ret;
        }
    }

    /**
     * Cuts the hex id out of list or display text. Example: Foo[0x7f1a](12) becomes 0x7f1a](12)
     * after the last [0x, then 0x7f1a] at the parenthesis, then 0x7f1a at the bracket. Foo@0x1234
     * (x) becomes 0x1234 after trimming. A bare id passes through unchanged.
     */
    String getIdValue(String strId) {
        if (strId.contains("[0x")) {
            strId = strId.substring(strId.lastIndexOf("[0x") + 1);
        } else if (strId.contains("@0x")) {
            strId = strId.substring(strId.lastIndexOf("@0x") + 1);
        }
        if (strId.contains("(")) {
            strId = strId.substring(0, strId.indexOf("("));
        }
        if (strId.contains("]")) {
            strId = strId.substring(0, strId.indexOf("]"));
        }
        return strId.trim();
    }

    /**
     * Modes of queryVariableOfInstances. The default mode means a field walk along the path.
     */
    static int VARIABLE_TYPE_DEFAULT = 0;
    static int VARIABLE_TYPE_TOSTRING = 1;
    static int VARIABLE_TYPE_SIZE = 2;
    static int VARIABLE_TYPE_RETAIN_SIZE = 3;

    /**
     * The first path element selects the mode, case-insensitively: ":toString", ":size",
     * ":retainedSize", optionally followed by a number, or else a field walk. Without a path each
     * instance gives its toString.
     */
    HashMap<String, Object> queryVariableOfInstances(Vector<String> instances, Vector<String> variablePath) {
        HashMap<String, Object> ret = new HashMap<>();
        int variableType = VARIABLE_TYPE_DEFAULT;
        long retainCheckCount = -1;
        // Example: :retainedSize:500 is lowercased to :retainedsize:500. Its suffix :500 loses
        // everything up to the colon, and 500 becomes the check count. A suffix separated by a
        // space, such as :retainedsize 20, also works. With no suffix, the count stays -1.
        String mode = variablePath == null || variablePath.isEmpty() ? "" : variablePath.get(0).toLowerCase();
        if (mode.equals(":tostring")) {
            variableType = VARIABLE_TYPE_TOSTRING;
        } else if (mode.equals(":size")) {
            variableType = VARIABLE_TYPE_SIZE;
        } else if (mode.startsWith(":retainedsize")) {
            variableType = VARIABLE_TYPE_RETAIN_SIZE;
            String para = mode.substring(":retainedsize".length()).trim();
            if (!para.isEmpty()) {
                if (para.contains(":")) {
                    para = para.substring(para.indexOf(":") + 1);
                }
                // A suffix that is not a number makes Long.valueOf throw, so the whole command
                // fails.
                retainCheckCount = Long.valueOf(para);
            }
        }
        for (String strId : instances) {
            // Ids that resolve to nothing are left out of the map rather than mapped to null.
            JavaHeapObject thing = mSnapshot.findThing(getIdValue(strId));
            if (thing == null) {
                continue;
            }
            // In the three special modes, any further path elements are ignored.
            if (variableType != VARIABLE_TYPE_DEFAULT) {
                if (variableType == VARIABLE_TYPE_TOSTRING) {
                    ret.put(strId, thing.toString());
                } else if (variableType == VARIABLE_TYPE_SIZE) {
                    ret.put(strId, thing.getSize());
                } else if (variableType == VARIABLE_TYPE_RETAIN_SIZE) {
                    String retainSize = QueryAgent.getRetainedSize(mSnapshot, thing, retainCheckCount);
                    ret.put(strId, retainSize);
                }
                continue;
            }

            // An empty path gives the display string, the same as :toString.
            if (variablePath == null || variablePath.size() == 0) {
                ret.put(strId, thing.toString());
                continue;
            }

            // Uses the same walk as searchDisplayInstances, except that a primitive value ends it
            // with value unset. This leaves the node for the type conversion below, while a
            // primitive array element is returned as it is.
            JavaThing currentNode = thing;
            Object value = null;
            for (String item : variablePath) {
                if (currentNode == null || currentNode instanceof JavaClass) {
                    break;
                } else if (currentNode instanceof JavaValueArray) {
                    value = JavaObjectHelper.getValueArrayElement((JavaValueArray) currentNode, 0);
                    break;
                } else if (currentNode instanceof JavaObjectArray) {
                    currentNode = JavaObjectHelper.getObjectArrayElement((JavaObjectArray) currentNode, 0);
                } else if (currentNode instanceof JavaObject) {
                    currentNode = ((JavaObject) currentNode).getField(item);
                } else {
                    break;
                }
            }
            // Result types: booleans, chars and HackJavaValue as strings, float and double as Double,
            // other primitives as Long, objects as their toString, and a null field as null.
            if (value == null) {
                if (currentNode instanceof HackJavaValue) {
                    ret.put(strId, currentNode.toString());
                } else if (currentNode instanceof JavaValue) {
                    if (currentNode instanceof JavaBoolean || currentNode instanceof JavaChar) {
                        ret.put(strId, currentNode.toString());
                    } else if (currentNode instanceof JavaFloat || currentNode instanceof JavaDouble) {
                        // Example: a float field holding 1.5 comes back as Double 1.5, and an int
                        // field holding 42 comes back as Long 42, both parsed from the value's
                        // display text.
                        ret.put(strId, Double.valueOf(currentNode.toString()));
                    } else {
                        ret.put(strId, Long.valueOf(currentNode.toString()));
                    }
                }
                else {
                    ret.put(strId, currentNode == null ? null : currentNode.toString());
                }
            } else {
                ret.put(strId, value);
            }
        }
        return ret;
    }

    //return display, value, type, value is value or instance string
    Vector<Vector<Object> > getElements(String instanceId) {
        // Builds one of three row shapes. A primitive array gives a single row [*value_array,
        // elements, value]. An object array gives [index, display] per element, with null elements
        // shown empty. An object gives one row per instance field. Unknown ids and classes give no
        // rows.
        Vector<Vector<Object> > ret = new Vector<>();

        instanceId  = getIdValue(instanceId);
        JavaHeapObject thing = mSnapshot.findThing(instanceId);
        if (thing == null) {
            return ret;
        }

        JavaThing currentNode = thing;
        if (currentNode == null || currentNode instanceof JavaClass) {
            return ret;
        }
        else if (currentNode instanceof JavaValueArray) {
            Object retVal = ((JavaValueArray) currentNode).getElements();
            Vector<Object> item = new Vector<>();
            item.add("*value_array");
            item.add(retVal);
            item.add("value");
            ret.add(item);
        } else if (currentNode instanceof JavaObjectArray) {
            int index = 0;
            for (JavaThing javaThing : ((JavaObjectArray) currentNode).getElements()) {
                Vector<Object> item = new Vector<>();
                item.add("[" + index + "]");
                index++;
                item.add(javaThing == null ? "" : javaThing.toString());
                ret.add(item);
            }
        } else if (thing instanceof JavaObject) {
            // Field names and values are read as parallel arrays indexed together, so both must
            // follow the same order and length.
            JavaField[] fieldNames = ((JavaObject) currentNode).getClazz().getFieldsForInstance();
            JavaThing[] fields = ((JavaObject) currentNode).getFields();
            for (int i = 0; i < fieldNames.length; i++) {
                Vector<Object> item = new Vector<>();
                item.add(fieldNames[i].getName());
                // Primitive fields get a third entry, value, marking them as leaves.
                if (fields[i] instanceof JavaValue) {
                    item.add(fields[i].toString());
                    item.add("value");
                } else {
                    // String fields return the string object's id rather than its display text,
                    // tagged value like a primitive. Other references return only their display
                    // text.
                    if (fields[i] instanceof JavaObject && ((JavaObject)fields[i]).getClazz().isString()) {
                        item.add(JavaThingHelper.getIdString(fields[i]));
                        item.add("value");
                    } else {
                        item.add(fields[i].toString());
                    }
                }
                ret.add(item);
            }
        }

        return ret;
    }

    //return referrers with the referring field names, marking roots
    Vector<Vector<Object> > getReferences(String instanceId, boolean includeWeak) {
        Vector<Vector<Object> > ret = new Vector<>();
        instanceId  = getIdValue(instanceId);
        JavaHeapObject thing = mSnapshot.findThing(instanceId);
        if (thing == null) {
            return ret;
        }
        // Weak-only referrers are dropped unless includeWeak is set. Each row is the referrer's
        // display text, with the holding fields attached when found, plus root when the referrer
        // is itself a root.
        Enumeration referers = thing.getReferers();
        while(referers.hasMoreElements()) {
            JavaHeapObject ref = (JavaHeapObject) referers.nextElement();
            if (!includeWeak && ref.refersOnlyWeaklyTo(mSnapshot, thing)) {
                continue;
            }
            Vector<Object> item = new Vector<>();
            String refName = getFieldNames(ref, thing);

            if (!refName.isEmpty()) {
                item.add(ref.toString() + REF_VARIABLE_TAG + refName + ")");
            } else {
                item.add(ref.toString());
            }

            if (ref.isRoot(false)) {
                item.add("root");
            }
            ret.add(item);
        }

        // Rows sort by their vector's toString, such as [text] or [text, root], so the order
        // follows the display text.
        ret.sort(new Comparator<Vector<Object>>() {
            @Override
            public int compare(Vector<Object> o1, Vector<Object> o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });

        return ret;
    }

    /**
     * Finds, by identity, every slot of ref that holds thing. Instance fields and statics are
     * named without repeats, and array slots are given by index. Example: an array holding thing
     * at indexes 0 and 2 yields [0],[2]. An empty string means no such slot was found, which is
     * always the case for other referrer kinds such as primitive arrays.
     */
    String getFieldNames(JavaHeapObject ref, JavaHeapObject thing) {
        String varName;
        StringBuilder ret = new StringBuilder();
        HashSet<String> nameSet = new HashSet<>();
        if (ref instanceof JavaObject) {
            JavaThing [] flds = ((JavaObject) ref).getFields();
            JavaField [] instFields = ((JavaObject) ref).getClazz().getFieldsForInstance();
            for (int i = 0; i < flds.length; i++) {
                if (flds[i] == thing) {
                    varName = instFields[i].getName();
                    if (!nameSet.contains(varName)) {
                        if (ret.length() > 0) {
                            ret.append(",");
                        }
                        ret.append(varName);
                        nameSet.add(varName);
                    }
                }
            }
        } else if (ref instanceof JavaObjectArray) {
            int index = 0;
            for (JavaThing check : ((JavaObjectArray)ref).getValues()) {
                if (check == thing) {
                    if (ret.length() > 0) {
                        ret.append(",");
                    }
                    ret.append("[").append(String.valueOf(index)).append("]");
                }
                index++;
            }
        } else if (ref instanceof JavaClass) {
            for (JavaStatic check : ((JavaClass) ref).getStatics()) {
                if (check.getValue() == thing) {
                    varName = check.getField().getName();
                    if (!nameSet.contains(varName)) {
                        if (ret.length() > 0) {
                            ret.append(",");
                        }
                        ret.append(varName);
                        nameSet.add(varName);
                    }
                }
            }
        }
        return ret.toString();
    }

    //check whether each instance is owned by an instance of the owner class
    HashMap<String, Object> checkOwnedBy(Vector<String> instances, boolean includeWeak,
                                         String ownerClassPath, int checkLevel) {
        // ownerClassPath goes straight to findClass without getIdValue. An unknown owner returns
        // an empty map, so no instance gets an answer.
        HashMap<String, Object> ret = new HashMap<>();
        JavaClass ownerCls = mSnapshot.findClass(ownerClassPath);
        if (ownerCls == null) {
            return ret;
        }
        for (String instanceId : instances) {
            JavaThing javaThing = mSnapshot.findThing(getIdValue(instanceId));
            // Ids that resolve to nothing report false. Map keys are the ids as given, and results
            // are the strings true and false rather than Booleans.
            if (checkOwned(javaThing, includeWeak, ownerCls, checkLevel)) {
                ret.put(instanceId, "true");
            } else {
                ret.put(instanceId, "false");
            }
        }
        return ret;
    }

    /**
     * Searches referrers depth-first, up to checkLevel levels. Level 1 inspects only direct
     * referrers, and each further level adds one hop. With no visited set, cycles are bounded only
     * by checkLevel, and work can grow by the referrer count at each level. A match needs a
     * referrer whose exact class is ownerCls; instances of subclasses do not count.
     */
    boolean checkOwned(JavaThing javaThing, boolean includeWeak, JavaClass ownerCls, int checkLevel) {
        if (javaThing instanceof JavaHeapObject) {
            JavaThing[] references = ((JavaHeapObject) javaThing).getRefererArray();
            if (references == null) {
                return false;
            }
            for (JavaThing check : references) {
                // The weak filter applies at every hop: a referrer that only weakly refers is
                // neither matched nor followed.
                if (includeWeak || !((JavaHeapObject) check).refersOnlyWeaklyTo(mSnapshot, javaThing)) {
                    if (check instanceof JavaObject && ((JavaObject)check).getClazz() == ownerCls) {
                        return true;
                    }
                    if (checkLevel > 1) {
                        boolean ret = checkOwned(check, includeWeak, ownerCls, checkLevel - 1);
                        if (ret) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
     }

    /**
     * Every hasRootPath overload answers whether rootsetReferencesTo finds at least one chain.
     * Unknown ids count as having no root path.
     */
    public Boolean hasRootPath(String instanceId, boolean includeWeak) {
        instanceId  = getIdValue(instanceId);
        JavaHeapObject thing = mSnapshot.findThing(instanceId);
        if (thing == null) {
            return false;
        }
        ReferenceChain[] chains = QueryAgent.rootsetReferencesTo(mSnapshot, thing, includeWeak, false);
        return (chains != null && chains.length > 0);
    }

    HashMap<String, Boolean> hasRootPath(Vector<String> instances, boolean includeWeak) {
        HashMap<String, Boolean> ret = new HashMap<>();
        for (String instanceId : instances) {
            JavaHeapObject thing = mSnapshot.findThing(getIdValue(instanceId));
            if (thing == null) {
                ret.put(instanceId, false);
                continue;
            }
            ReferenceChain[] chains = QueryAgent.rootsetReferencesTo(mSnapshot, thing, includeWeak, false);
            ret.put(instanceId, (chains != null && chains.length > 0));
        }
        return ret;
    }
    /**
     * getInstanceCount and searchDisplayInstances call this once per instance, always with
     * includeWeak false, when root-path filtering is active. That repetition is what makes those
     * modes costly on large classes.
     */
    public Boolean hasRootPath(JavaHeapObject thing, boolean includeWeak) {
        ReferenceChain[] chains = QueryAgent.rootsetReferencesTo(mSnapshot, thing, includeWeak, false);
        return (chains != null && chains.length > 0);
    }

    /**
     * Returns one list of display strings per reference chain found for the instance, sorted, or
     * an empty list for an unknown id.
     */
    Vector<Vector<String>> getRootPaths(String instanceId, boolean includeWeak) {
        Vector<Vector<String>> ret = new Vector<>();
        instanceId = getIdValue(instanceId);
        JavaHeapObject thing = mSnapshot.findThing(instanceId);
        if (thing == null) {
            return ret;
        }
        ReferenceChain[] chains = QueryAgent.rootsetReferencesTo(mSnapshot, thing, includeWeak, false);

        // Each chain is walked until it reaches thing, which is not itself added. At each step,
        // getFieldNames(previous, current) labels the previous entry with the fields through which
        // it points at current. The first step passes thing as the previous object.
        for (ReferenceChain chain : chains) {
            Vector<String> vectorTmp = new Vector<>();
            JavaHeapObject lastObj = thing;
            while (chain !=  null) {
                if (chain.getObj() != thing) {
                    if (lastObj != null) {
                        String fieldNames = getFieldNames(lastObj, chain.getObj());
                        if (!fieldNames.isEmpty()) {
                            if (vectorTmp.size() > 0) {
                                vectorTmp.set(vectorTmp.size() - 1, vectorTmp.lastElement() + REF_VARIABLE_TAG + fieldNames + ")");
                            }
                        }
                        vectorTmp.add(JavaThingHelper.toString(chain.getObj()));
                    } else {
                        vectorTmp.add(JavaThingHelper.toString(chain.getObj()));
                    }
                    lastObj = chain.getObj();
                    chain = chain.getNext();
                } else {
                    String fieldNames = getFieldNames(lastObj, chain.getObj());
                    if (!fieldNames.isEmpty()) {
                        if (vectorTmp.size() > 0) {
                            vectorTmp.set(vectorTmp.size() - 1, vectorTmp.lastElement() + REF_VARIABLE_TAG + fieldNames + ")");
                        }
                    }
                    break;
                }
            }

            // Entries are reversed, so the output runs from the object next to thing back to the
            // chain's first object, which is marked with *. Example: chain R, A, thing linked via
            // R.f and A.g gives [A(->g), *R(->f)].
            Vector<String> vectorChain = new Vector<>();
            for (int i = vectorTmp.size() - 1; i >= 0; i--) {
                if (i == 0) {
                    vectorChain.add("*" + vectorTmp.get(i));
                } else {
                    vectorChain.add(vectorTmp.get(i));
                }
            }
            ret.add(vectorChain);
        }

        // Compares chains element by element. When one chain is a prefix of the other, the shorter
        // one comes first.
        ret.sort(new Comparator<Vector<String>>() {
            @Override
            public int compare(Vector<String> o1, Vector<String> o2) {
                int compare = 0;
                for (int i = 0; i < o1.size(); i++) {
                    if (i >= o2.size()) {
                        return 1;
                    } else {
                        compare = o1.get(i).compareTo(o2.get(i));
                        if (compare != 0) {
                            return compare;
                        }
                    }

                }
                if (o2.size() > o1.size()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return ret;
    }

    /**
     * Returns an empty set for an unknown id, otherwise the query agent's set for that object.
     */
    public HashSet<String> getAllObjsToRoot(String instanceId) {
        instanceId = getIdValue(instanceId);
        JavaHeapObject thing = mSnapshot.findThing(instanceId);
        if (thing == null) {
            return new HashSet<>();
        }
        return QueryAgent.getAllObjsToRoot(mSnapshot, thing);
    }

    /**
     * Only the two known keys are read, each needing a Boolean value; other keys are ignored. The
     * flags are static, so they stay in force for dumps opened later.
     */
    void onConfigure(HashMap<String, Object> cmdPara) {
        for (String key : cmdPara.keySet()) {
            if ("showInstanceWithoutReference".equals(key)) {
                mShowInstanceWithoutReference = (Boolean) cmdPara.get(key);
            } else if ("showInstanceWithoutRootPath".equals(key)) {
                mShowInstanceWithoutRootPath = (Boolean) cmdPara.get(key);
            }
        }
    }
}
