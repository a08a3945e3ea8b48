// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.model.JavaClass;

/** Tells the classes of the Java and Android platforms from an application's own. */
public class PlatformClasses {
    private static final String[] PREFIXES = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "android.", "dalvik.", "libcore."};

    public static boolean isPlatformClass(JavaClass clazz) {
        // An array such as "[Ljava.lang.String;" belongs to the platform when its element does.
        String name = clazz.getName().replaceFirst("^\\[+L?", "");
        for (String prefix : PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
