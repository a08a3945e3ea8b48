package com.lanbevan.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class GroovyBinderTest {

    @Test
    public void localsAndConfigureComeBackAndTheUiLibraryReachesTheHost() {
        GroovyBinder binder = new GroovyBinder();
        binder.setLocal("count", 3);
        binder.setConfigure("theme", "dark");
        assertEquals(3, binder.getLocal("count"));
        assertEquals("dark", binder.getConfigure("theme"));
        assertNull(binder.getLocal("missing"));
        // The UI wrapper goes to the inherited ui, not to itself.
        binder.ui.showMainUI();
        assertFalse(binder.ui.isDarkTheme());
    }

    @Test
    public void messagesReachTheRegisteredHandlersWithTheirArguments() {
        GroovyBinder binder = new GroovyBinder();
        IScriptHandler echo = new IScriptHandler() {
            public Object handler(String handlerName, HashMap<?, ?> paras) {
                return handlerName + ":" + paras.get("x");
            }
        };
        IScriptHandler other = new IScriptHandler() {
            public Object handler(String handlerName, HashMap<?, ?> paras) {
                return "other";
            }
        };
        assertFalse(binder.message.isRegisted("test.echo"));
        assertTrue(binder.message.regist("test.echo", echo));
        assertFalse(binder.message.regist("test.echo", echo));
        assertTrue(binder.message.regist("test.echo", other));
        assertEquals("run:1", binder.message.invoke("test.echo", "run", "x", 1));
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("x", 2);
        assertEquals(Arrays.asList("run:2", "other"), binder.message.invokeAll("test.echo", "run", args));
        assertTrue(binder.message.remove("test.echo", echo));
        assertEquals(Arrays.asList(other), binder.message.getHandlerList("test.echo"));
        assertNull(binder.message.invoke("test.none", "run"));
    }
}
