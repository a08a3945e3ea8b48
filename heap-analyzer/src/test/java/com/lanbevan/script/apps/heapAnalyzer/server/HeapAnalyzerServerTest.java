/*
 * Integration tests for the heap analyzer server's commands, sent over IpcServer's sync IPC the
 * way the window sends them. The server is started once in this JVM, the test waits for it to
 * connect, and a heap dump from HeapFixture is opened before any test runs. Each test then calls
 * commands such as allClass, searchInstances, elements, reference, rootPath, oql and the html:
 * pages through call. It checks the answers against the fixture's Node instances: HELD, a softly
 * held Node and a SubNode. Tests may change the server's static filters, and @After resets them so
 * test order does not matter.
 */
package com.lanbevan.script.apps.heapAnalyzer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbevan.script.apps.heapAnalyzer.HeapFixture;
import com.lanbevan.script.apps.heapAnalyzer.client.MainFrame;
import com.lanbevan.service.IpcServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** HeapAnalyzerServer's commands, sent through IpcServer as the window sends them. */
public class HeapAnalyzerServerTest {
    /**
     * The binary names with $ are used because the class list and the searches match on them.
     */
    static final String NODE = "com.lanbevan.script.apps.heapAnalyzer.HeapFixture$Node";
    static final String SUB_NODE = "com.lanbevan.script.apps.heapAnalyzer.HeapFixture$SubNode";
    static String sClientId;

    @BeforeClass
    public static void startServerAndOpenTheDump() throws Exception {
        // The dump path is produced before the server starts, and open_hprof loads it at the end
        // of this setup.
        String dump = HeapFixture.dump();
        IpcServer server = IpcServer.getInstance();
        sClientId = server.getNewClientId();
        final CountDownLatch connected = new CountDownLatch(1);
        // Only onConnect matters here. It releases the latch, so the test knows the server process
        // has reached the IPC server.
        server.registClient(sClientId, new IpcServer.ServerMessageListener() {
            public void onConnect() { connected.countDown(); }
            public void onReceiveMessage(Object obj) { }
            public void onAsyncIpcMessage(Object cmd, Object para, String ipcId) { }
            public Object onSyncIpcMessage(Object cmd, Object para, String ipcId) { return null; }
        });
        HeapAnalyzerServer.main(new String[]{sClientId, String.valueOf(server.getSocketPort())});
        // Up to ten seconds for the connection; without it, the sync calls below would have no
        // client to talk to.
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        // Before a dump is open, allClass answers null.
        assertNull(call("allClass", map()));
        call("open_hprof", dump);
    }

    @After
    public void restoreTheFilters() {
        HeapAnalyzerServer.mShowInstanceWithoutReference = false;
        // configure changes these statics on the server. Resetting them to false and true after
        // each test keeps one test's filter from changing another's counts.
        HeapAnalyzerServer.mShowInstanceWithoutRootPath = true;
    }

    static Object call(String cmd, Object para) {
        // Each command may take up to 120000 ms, since opening and walking a dump can be slow.
        return IpcServer.getInstance().syncIpc(sClientId, cmd, para, 120000);
    }

    /**
     * Arguments alternate key and value, e.g. map("key", "x", "flag", true) gives {key=x,
     * flag=true}. An odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static String classId(String name) {
        // Appending "[" to the name makes the search stop at the class name, so a longer name that
        // starts the same way is left out. The first cell of the first row is returned, which
        // holds the class text with its [0x…] id. No rows gives null.
        for (Vector<Object> row : (Vector<Vector<Object>>) call("searchClasses", map("key", name + "["))) {
            return row.get(0).toString();
        }
        return null;
    }

    /** Ids and display text of the instances of a class, as the instance table lists them. */
    static Vector<Vector<Object>> instances(String className, boolean includeSubclasses) {
        return (Vector<Vector<Object>>) call("searchInstances", map("class", classId(className), "withDisplay", true,
                "includeSubclasses", includeSubclasses));
    }

    static String heldId() {
        // Field values of String type are shown as hex text, so the key is converted the same way
        // before it is matched against label. Only HELD carries this label, hence the size check
        // of 1.
        Vector<?> ids = (Vector<?>) call("searchInstances", map("class", classId(NODE), "variablePath", "label",
                "key", MainFrame.convertHexStr("fixture-root")));
        assertEquals(1, ids.size());
        return ids.get(0).toString();
    }

    static String fieldOf(String instance, String field) {
        // The command answers with a map from each instance to the text of the field at the path.
        // Here it is asked for one instance only.
        return ((HashMap<?, ?>) call("variableOfInstances", map("instances", new Vector<>(java.util.Arrays.asList(instance)),
                "variablePath", field))).get(instance).toString();
    }

    @Test
    public void theClassListShowsEachClassWithItsIdAndCountAndTheFiltersApply() {
        // Each line has the form name[0xid](count), which the checks below take apart.
        Vector<String> all = (Vector<String>) call("allClass", map());
        String nodeLine = null;
        for (String line : all) {
            if (line.startsWith(NODE + "[0x")) {
                nodeLine = line;
            }
        }
        assertNotNull(nodeLine);
        // HELD and the softly held Node both have a referrer; the SubNode is not counted here.
        assertTrue(nodeLine, nodeLine.endsWith("](2)"));
        // The ", " prefix comes from Vector.toString and makes sure java.lang.String starts a list
        // entry rather than ending a longer name.
        assertTrue(all.toString().contains(", java.lang.String[0x"));
        // Turning platform and emptyClass off drops java.* classes and classes counted at zero,
        // while Node stays listed.
        Vector<String> appOnly = (Vector<String>) call("allClass", map("platform", false, "emptyClass", false));
        assertTrue(appOnly.contains(nodeLine));
        for (String line : appOnly) {
            assertFalse(line, line.startsWith("java."));
            assertFalse(line, line.endsWith("(0)"));
        }

        Vector<Vector<Object>> found = (Vector<Vector<Object>>) call("searchClasses", map("key", "regex:.*HeapFixture\\$Sub.*"));
        assertEquals(1, found.size());
        // Column 1 of a searchClasses row is the instance count; the only SubNode gives 1.
        assertEquals(1, found.get(0).get(1));

        String nodeId = classId(NODE);
        // instanceCount takes the bare 0x… id, so the text between the brackets is cut out.
        nodeId = nodeId.substring(nodeId.indexOf("[") + 1, nodeId.indexOf("]"));
        // instanceCount counts the instances with a root path unless asked otherwise.
        assertEquals(1, ((HashMap<?, ?>) call("instanceCount", map("class", nodeId))).get(nodeId));
        // The class may also be given as a Vector of ids. The answer map is keyed by each id.
        assertEquals(2, ((HashMap<?, ?>) call("instanceCount", map("class", new Vector<>(java.util.Arrays.asList(nodeId)),
                "onlyInstancesWithRootPath", false))).get(nodeId));
        // With the filter configured, the class list counts only HELD, which reaches a root without
        // the soft reference.
        call("configure", map("showInstanceWithoutRootPath", false));
        assertTrue(((Vector<String>) call("allClass", map())).contains(nodeLine.replace("](2)", "](1)")));
        // The instance search follows the same filter, so the softly held Node drops out of it as
        // well.
        assertEquals(1, instances(NODE, false).size());
    }

    @Test
    public void instancesAreSearchedByTheirTextOrAFieldPathAndReadField() {
        assertEquals(2, instances(NODE, false).size());
        // Including subclasses adds the SubNode: two Nodes plus one SubNode.
        assertEquals(3, instances(NODE, true).size());
        String held = heldId();
        assertTrue(held, held.startsWith(NODE + "@0x"));
        Vector<?> strings = (Vector<?>) call("searchInstances", map("class", "java.lang.String",
                "key", "regex:.*" + MainFrame.convertHexStr("fixture-l").replace(" ", "\\s") + ".*"));
        // The literal and the String made from it.
        assertEquals(2, strings.size());

        assertEquals("42", fieldOf(held, "count"));
        assertEquals("2.5", fieldOf(held, "ratio"));
        assertEquals("true", fieldOf(held, "flag"));
        assertEquals("Q", fieldOf(held, "grade"));
        // A numeric step in a path indexes an array, here element 0 of numbers.
        assertEquals("7", fieldOf(held, "numbers.0"));
        assertTrue(fieldOf(held, "next.label").startsWith("0x66, 0x69"));
        // Paths starting with a colon ask for computed values rather than fields; :toString gives
        // the same text the instance is listed under.
        assertEquals(fieldOf(held, ":toString"), held);
        assertTrue(Integer.parseInt(fieldOf(held, ":size")) > 0);
        assertTrue(Long.parseLong(fieldOf(held, ":retainedSize")) > 0);
        // The number after :retainedSize limits the check, which yields an estimate marked ">=".
        assertTrue(fieldOf(held, ":retainedSize:1").startsWith(">="));
        // No field path: each instance gives its text.
        assertEquals(held, ((HashMap<?, ?>) call("variableOfInstances",
                map("instances", new Vector<>(java.util.Arrays.asList(held))))).get(held));
    }

    @Test
    public void elementsListFieldsArrayElementsAndPrimitiveValues() {
        String held = heldId();
        // Each row is field name, value text and, for a primitive, the kind "value"; a reference
        // row has only the first two cells.
        Vector<Vector<Object>> fields = (Vector<Vector<Object>>) call("elements", map("instance", held));
        HashMap<String, Vector<Object>> byName = new HashMap<>();
        for (Vector<Object> row : fields) {
            byName.put(row.get(0).toString(), row);
        }
        assertEquals("42", byName.get("count").get(1));
        assertEquals("value", byName.get("count").get(2));
        assertTrue(byName.get("label").get(1).toString().startsWith("java.lang.String@0x"));
        assertEquals(2, byName.get("next").size());

        String numbers = byName.get("numbers").get(1).toString();
        Vector<Vector<Object>> values = (Vector<Vector<Object>>) call("elements", map("instance", numbers));
        // A primitive array comes back as one row named *value_array, whose second cell is the
        // Java array itself.
        assertEquals("*value_array", values.get(0).get(0));
        assertTrue(java.util.Arrays.equals(new int[]{7, 8, 9}, (int[]) values.get(0).get(1)));

        Vector<Vector<Object>> items = (Vector<Vector<Object>>) call("elements", map("instance", byName.get("items").get(1)));
        assertEquals(2, items.size());
        assertTrue(items.get(0).get(1).toString().startsWith(SUB_NODE + "@0x"));
        // A null array element is shown as an empty string.
        assertEquals("", items.get(1).get(1));
    }

    @Test
    public void referencesAndOwnersLeaveOutWeakHoldersUnlessAsked() {
        String held = heldId();
        String shared = fieldOf(held, "shared");
        Vector<Vector<Object>> strong = (Vector<Vector<Object>>) call("reference", map("instance", shared));
        assertEquals(1, strong.size());
        // Each referrer row has the form holder(->field).
        assertEquals(held + "(->shared)", strong.get(0).get(0));
        Vector<Vector<Object>> all = (Vector<Vector<Object>>) call("reference", map("instance", shared, "includeWeak", true));
        assertEquals(2, all.size());
        assertTrue(all.toString().contains("java.lang.ref.WeakReference@0x"));
        assertTrue(all.toString().contains("(->referent)"));

        Vector<String> instances = new Vector<>(java.util.Arrays.asList(shared));
        // checkLevel 1 limits how far up the owner search goes; HELD holds shared directly, so one
        // level is enough.
        assertEquals("true", ((HashMap<?, ?>) call("ownedBy", map("instances", instances, "owned", NODE, "checkLevel", 1))).get(shared));
        // A WeakReference counts as an owner only when includeWeak is set, as the next check
        // shows.
        assertEquals("false", ((HashMap<?, ?>) call("ownedBy", map("instances", instances, "owned", "java.lang.ref.WeakReference"))).get(shared));
        assertEquals("true", ((HashMap<?, ?>) call("ownedBy", map("instances", instances, "owned", "java.lang.ref.WeakReference",
                "includeWeak", true))).get(shared));
    }

    @Test
    public void rootPathsEndAtTheInstanceAndSkipSoftHoldersUnlessAsked() {
        String held = heldId();
        String sub = fieldOf(held, "next");
        Vector<Vector<String>> paths = (Vector<Vector<String>>) call("rootPath", map("instance", sub));
        assertFalse(paths.isEmpty());
        for (Vector<String> path : paths) {
            // The last entry of every path is marked with a leading *.
            assertTrue(path.toString(), path.lastElement().startsWith("*"));
        }
        assertTrue(paths.toString().contains(held + "(->next)"));
        // The set holds bare ids without the class name, so HELD's text is cut after the @.
        assertTrue(((HashSet<String>) call("allObjectsToRoot", map("instance", sub))).contains(held.substring(held.indexOf("@") + 1)));

        String lonely = null;
        for (Vector<Object> row : instances(NODE, false)) {
            // Of the two Node instances, the one that is not HELD is the softly held one.
            if (!row.get(0).equals(held)) {
                lonely = row.get(0).toString();
            }
        }
        assertEquals(false, call("hasRootPath", map("instance", lonely)));
        assertEquals(true, call("hasRootPath", map("instance", lonely, "includeWeak", true)));
        // Given a Vector, hasRootPath answers a map per id; an id with no object, such as 0x1,
        // maps to false.
        HashMap<?, ?> both = (HashMap<?, ?>) call("hasRootPath", map("instance", new Vector<>(java.util.Arrays.asList(held, lonely, "0x1"))));
        assertEquals(true, both.get(held));
        assertEquals(false, both.get(lonely));
        assertEquals(false, both.get("0x1"));
    }

    @Test
    public void oqlAndHtmlPagesAnswerAndLinkTheirObjects() {
        Vector<Vector<Object>> rows = (Vector<Vector<Object>>) call("oql", "select n from " + NODE + " n where n.count == 42");
        // Both Node instances match the where clause; the query does not include subclasses.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).get(0).toString().startsWith("0x"));
        Vector<Vector<Object>> names = (Vector<Vector<Object>>) call("oql", "select classof(cl).name from instanceof java.lang.ClassLoader cl");
        assertTrue(names.toString().contains("AppClassLoader"));
        assertEquals("", names.get(0).get(0));
        // A query on a class that does not exist gives null, while exec below renders a page that
        // names it.
        assertNull(call("oql", "select x from No.Such x"));

        String page = (String) call("exec", "select n from " + NODE + " n");
        assertTrue(page, page.contains("<a href=\"object/0x"));
        assertTrue(((String) call("exec", "select x from No.Such x")).contains("No.Such"));

        String held = heldId();
        String heldHex = held.substring(held.indexOf("@") + 1);
        // The hex id between the brackets of the class text is kept.
        String classHex = classId(NODE).replaceAll(".*\\[(0x[0-9a-f]+)\\].*", "$1");
        assertTrue(((String) call("html:class", classHex)).contains("instances/" + classHex));
        assertTrue(((String) call("html:object", heldHex)).contains("roots/" + heldHex));
        // A clicked link sends its id as a String.
        assertEquals(2, count((String) call("html:instances", classHex), "href=\"object/"));
        // allinstances adds the SubNode to the class's own two instances, so three links.
        assertEquals(3, count((String) call("html:allinstances", classHex), "href=\"object/"));
        assertTrue(((String) call("html:refsbytype", heldHex)).contains("java.lang.String"));
        assertTrue(((String) call("html:roots", heldHex)).contains(" --&gt; "));
        assertTrue(((String) call("html:allroots", heldHex)).contains("object/" + heldHex));
        assertTrue(((String) call("html:reachablefrom", heldHex)).contains("[I@0x"));
    }

    static int count(String text, String part) {
        // The -1 limit keeps trailing empty parts, so n matches give n+1 parts, e.g. "a,b," split
        // on "," gives 3 parts and a count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
