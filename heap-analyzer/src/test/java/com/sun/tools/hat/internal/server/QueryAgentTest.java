/*
 * Tests QueryAgent's root-path, objects-to-root and retained-size searches directly on a parsed
 * HeapFixture dump. The dump is read and resolved once. The two Node instances are then split into
 * HELD, whose weak field points at an object, and the lonely Node, whose weak field does not. Each
 * test compares QueryAgent's answers for these two objects and the objects they reference with
 * what the fixture's layout implies.
 */
package com.sun.tools.hat.internal.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbevan.script.apps.heapAnalyzer.HeapFixture;
import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaObject;
import com.sun.tools.hat.internal.model.JavaObjectArray;
import com.sun.tools.hat.internal.model.ReferenceChain;
import com.sun.tools.hat.internal.model.Snapshot;
import com.sun.tools.hat.internal.parser.Reader;

import java.util.Enumeration;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** QueryAgent's searches on a dump of this JVM: root paths, objects to root and retained size. */
public class QueryAgentTest {
    static Snapshot sSnapshot;
    static JavaObject sHeld, sLonely;

    @BeforeClass
    public static void readTheDump() throws Exception {
        sSnapshot = Reader.readFile(HeapFixture.dump(), true, 0);
        // Resolving links the parsed objects, and the class lookups and reference searches below
        // work on that linked graph.
        sSnapshot.resolve(true);
        JavaClass node = sSnapshot.findClass("com.lanbevan.script.apps.heapAnalyzer.HeapFixture$Node");
        for (Enumeration e = node.getInstances(false); e.hasMoreElements(); ) {
            JavaObject obj = (JavaObject) e.nextElement();
            // Only HELD has an object in weak; the other Node, whose field holds no heap object,
            // is kept as the lonely one.
            if (obj.getField("weak") instanceof JavaHeapObject) {
                sHeld = obj;
            } else {
                sLonely = obj;
            }
        }
    }

    static JavaHeapObject field(JavaObject obj, String name) {
        return (JavaHeapObject) obj.getField(name);
    }

    @Test
    public void rootPathsRunFromARootToTheTargetAndWeakHoldersCountOnlyWhenAsked() {
        JavaHeapObject sub = field(sHeld, "next");
        // Each chain starts at its root object and follows getNext down to the target, which the
        // loop walks to check both ends.
        ReferenceChain[] chains = QueryAgent.rootsetReferencesTo(sSnapshot, sub, false, false);
        assertTrue(chains.length > 0);
        for (ReferenceChain chain : chains) {
            assertTrue(chain.getObj().isRoot(false));
            while (chain.getNext() != null) {
                chain = chain.getNext();
            }
            assertEquals(sub, chain.getObj());
        }
        // With the last flag set, exactly one chain comes back.
        assertEquals(1, QueryAgent.rootsetReferencesTo(sSnapshot, sub, false, true).length);
        // HELD holds the SubNode both in next and in items: all references list more paths.
        assertTrue(QueryAgent.rootsetAllReferencesTo(sSnapshot, sub, false, false).length > chains.length);

        // Without weak holders the lonely Node has no chain; counting them gives at least one.
        assertEquals(0, QueryAgent.rootsetReferencesTo(sSnapshot, sLonely, false, false).length);
        assertTrue(QueryAgent.rootsetReferencesTo(sSnapshot, sLonely, true, false).length > 0);
        assertFalse(QueryAgent.hasRootPath(sSnapshot, sLonely, new HashSet<JavaHeapObject>(), true));
        HashSet<JavaHeapObject> excluded = new HashSet<>();
        excluded.add(sHeld);
        assertTrue(QueryAgent.hasRootPath(sSnapshot, sub, new HashSet<JavaHeapObject>(), false));
        // Excluding HELD removes every path to the SubNode, so each one of its root paths passes
        // through HELD.
        assertFalse(QueryAgent.hasRootPath(sSnapshot, sub, excluded, false));
    }

    @Test
    public void allObjectsToRootNameEveryObjectOnTheWay() {
        JavaHeapObject sub = field(sHeld, "next");
        HashSet<String> ids = QueryAgent.getAllObjsToRoot(sSnapshot, sub);
        assertTrue(ids.contains(sub.getIdString()));
        assertTrue(ids.contains(sHeld.getIdString()));
        assertTrue(ids.contains(field(sHeld, "items").getIdString()));
        // label is not on the SubNode's way to a root, so it is not in the set.
        assertFalse(ids.contains(field(sHeld, "label").getIdString()));
        // An object with no root path gives an empty set.
        assertTrue(QueryAgent.getAllObjsToRoot(sSnapshot, sLonely).isEmpty());
    }

    @Test
    public void theRetainedSizeAddsWhatOnlyTheObjectKeepsAlive() {
        // The label's bytes belong to the interned literal too, so they stay alive without it.
        // Its array holds an Integer that nothing else holds.
        JavaObjectArray items = (JavaObjectArray) field(sLonely, "items");
        // Lonely's own size plus label, numbers, the items array and the one Integer element that
        // nothing else holds.
        long expected = sLonely.getSize() + field(sLonely, "label").getSize() + field(sLonely, "numbers").getSize()
                + items.getSize() + ((JavaHeapObject) items.getElements()[0]).getSize();
        // A limit of -1 checks without a bound, so the exact total comes back as plain digits.
        assertEquals(String.valueOf(expected), QueryAgent.getRetainedSize(sSnapshot, sLonely, -1));
        // A check limit stops early with an estimate.
        String estimate = QueryAgent.getRetainedSize(sSnapshot, sLonely, 1);
        assertTrue(estimate, estimate.startsWith(">=") && Long.parseLong(estimate.substring(2)) < expected);
        // What HELD points at is alive through other paths too, except what only it holds.
        assertTrue(Long.parseLong(QueryAgent.getRetainedSize(sSnapshot, sHeld, -1)) > sHeld.getSize());
    }
}
