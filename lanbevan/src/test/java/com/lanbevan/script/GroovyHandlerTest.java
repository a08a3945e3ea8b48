/*
 * Uses a listener that plays the script side. It reads a and b from the map carried as the event
 * source and writes their sum under the reserved key, which GroovyHandler hands back as the call's
 * result. The tests cover names bound once with values given per call, name/value pairs, a single
 * map, and calls that give null without running the listener.
 */
package com.lanbevan.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import org.junit.Test;

public class GroovyHandlerTest {
    /**
     * JUnit makes a new instance for each test, so this starts null, and the last test relies on
     * that to show the listener never ran.
     */
    private String mLastCommand;

    /** A script-side listener: answers with the sum of a and b under the reserved key. */
    private final ActionListener mAdder = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            mLastCommand = e.getActionCommand();
            HashMap<String, Object> map = (HashMap<String, Object>) e.getSource();
            map.put("groovy_interface_return", (Integer) map.get("a") + (Integer) map.get("b"));
        }
    };

    @Test
    public void invokePairsValuesWithNamesAndReturnsTheListenersAnswer() {
        // The names are bound here and values are given to invoke in the same order, so 1 and 2
        // become a=1, b=2, and the sum is 3.
        GroovyHandler handler = GroovyHandler.getHandlerAction(mAdder, "add", "a", "b");
        assertEquals(3, handler.invoke(1, 2));
        assertEquals("add", mLastCommand);
        // The map is cleared between calls, so the second answer is its own.
        assertEquals(30, handler.invoke(10, 20));
    }

    @Test
    public void invokeHandlerTakesNameValuePairsOrOneMapAndWritesTheAnswerIntoIt() {
        // The pairs "a",2,"b",3 become a map, and 2 + 3 gives 5.
        assertEquals(5, GroovyHandler.invokeHandler(mAdder, "add", "a", 2, "b", 3));
        HashMap<String, Object> paras = new HashMap<String, Object>();
        paras.put("a", 4);
        paras.put("b", 4);
        assertEquals(8, GroovyHandler.invokeHandler(mAdder, "add", paras));
        // A map passed on its own is used as the event source itself, so the answer is written
        // into the caller's map.
        assertEquals(8, paras.get("groovy_interface_return"));
        // A map passed as a plain Object is still taken as the single map.
        assertEquals(7, GroovyHandler.invokeHandler(mAdder, "add", (Object) mapOf(3, 4)));
    }

    @Test
    public void badCallsReturnNullWithoutCallingTheListener() {
        assertNull(GroovyHandler.getHandlerAction(null, "add"));
        assertNull(GroovyHandler.getHandlerAction(mAdder, null));
        // The reserved key cannot be used as a parameter name.
        assertNull(GroovyHandler.getHandlerAction(mAdder, "add", "groovy_interface_return"));
        // Passing fewer values than bound names gives null.
        assertNull(GroovyHandler.getHandlerAction(mAdder, "add", "a", "b").invoke(1));
        // An odd count of name/value items gives null.
        assertNull(GroovyHandler.invokeHandler(mAdder, "add", "a", 1, "b"));
        assertNull(mLastCommand);
    }

    private static HashMap<String, Object> mapOf(int a, int b) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("a", a);
        map.put("b", b);
        return map;
    }
}
