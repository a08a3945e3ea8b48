/*
 * Checks that locals and configure values set on a GroovyBinder come back unchanged, and that a
 * handler registered on its message object receives the name and arguments given to invoke.
 */
package com.lanbevan.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

public class GroovyBinderTest {

    @Test
    public void localsAndConfigureComeBack() {
        GroovyBinder binder = new GroovyBinder();
        binder.setLocal("count", 3);
        binder.setConfigure("theme", "dark");
        assertEquals(3, binder.getLocal("count"));
        assertEquals("dark", binder.getConfigure("theme"));
        // A local that was never set reads as null and does not throw.
        assertNull(binder.getLocal("missing"));
    }

    @Test
    public void aMessageReachesTheRegisteredHandlerWithItsArguments() {
        GroovyBinder binder = new GroovyBinder();
        IScriptHandler echo = new IScriptHandler() {
            public Object handler(String handlerName, HashMap<?, ?> paras) {
                return handlerName + ":" + paras.get("x");
            }
        };
        binder.message.regist("test.echo", echo);
        // The arguments after the handler name are key/value pairs that reach the handler as its
        // map, so "run" + ":" + 1 gives "run:1".
        assertEquals("run:1", binder.message.invoke("test.echo", "run", "x", 1));
    }
}
