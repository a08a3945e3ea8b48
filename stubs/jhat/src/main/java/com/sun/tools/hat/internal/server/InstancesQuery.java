// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaThing;

import java.util.Enumeration;

/** Links to the instances of a class, the query being its id or name; with subclasses when asked. */
public class InstancesQuery extends QueryHandler {
    private final boolean includeSubclasses;

    public InstancesQuery(boolean includeSubclasses) {
        this.includeSubclasses = includeSubclasses;
    }

    @Override
    public void run() {
        JavaClass clazz = snapshot.findClass(query);
        if (clazz == null) {
            startHtml("Class not found: " + query);
        } else {
            startHtml((includeSubclasses ? "Instances of " : "Instances of (subclasses left out) ") + clazz.getName());
            for (Enumeration e = clazz.getInstances(includeSubclasses); e.hasMoreElements(); ) {
                printThing((JavaThing) e.nextElement());
                out.println("<br>");
            }
        }
        endHtml();
    }
}
