// An example that uses the script library as the script host would, against the host's stand-ins.
package com.lanbevan.example;

import com.lanbevan.plugin.PluginHandler;
import com.lanbevan.plugin.PluginManager;
import com.lanbevan.script.GroovyBinder;
import com.lanbevan.script.IScriptHandler;
import com.lanbevan.script.LogCatScriptHandler;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;

public class ScriptLibraryExample {
    public static void main(String[] args) {
        GroovyBinder binder = new GroovyBinder();
        binder.setLocal("answer", 42);
        binder.setConfigure("theme", "dark");
        System.out.println("local answer = " + binder.getLocal("answer") + ", configure theme = " + binder.getConfigure("theme"));

        binder.message.regist("example.greeter", new IScriptHandler() {
            public Object handler(String handlerName, HashMap<?, ?> paras) {
                return handlerName + " " + paras.get("name");
            }
        });
        System.out.println("handler answered: " + binder.message.invoke("example.greeter", "hello", "name", "world"));

        LogCatScriptHandler logcat = new LogCatScriptHandler();
        ArrayList<Long> data = logcat.dataProxy.parseDataArray("12 34 56 78 9a bc de f0", true);
        System.out.println("parsed " + data + ": read8Byte big-endian = 0x" + Long.toHexString(logcat.dataProxy.read8Byte(data, 0, true))
                + ", read4Bypte little-endian = 0x" + Integer.toHexString(logcat.dataProxy.read4Bypte(data, 0, false))
                + ", read2Bypte big-endian = 0x" + Integer.toHexString(logcat.dataProxy.read2Bypte(data, 6, true) & 0xffff));

        JPanel panel = new JPanel();
        PluginHandler plugin = new PluginHandler(new PluginManager(), new PluginManager.PluginRecord(), panel);
        System.out.println("plugin panel is the one given: " + (plugin.getPanel() == panel));
    }
}
