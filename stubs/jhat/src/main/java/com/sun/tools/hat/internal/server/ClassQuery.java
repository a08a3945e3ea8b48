// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaField;
import com.sun.tools.hat.internal.model.JavaStatic;

/** The page of a class, the query being its id or name. */
public class ClassQuery extends QueryHandler {
    @Override
    public void run() {
        JavaClass clazz = snapshot.findClass(query);
        if (clazz == null) {
            startHtml("Class not found: " + query);
        } else {
            printClass(clazz);
        }
        endHtml();
    }

    /**
     * This page shows less than jhat's class page, which also lists the class's signers,
     * protection domain and the references to the class.
     */
    protected void printClass(JavaClass clazz) {
        startHtml(clazz.toString());
        out.print("<p>Superclass: ");
        printThing(clazz.getSuperclass());
        out.print("<br>Loader: ");
        printThing(clazz.getLoader());
        out.println("</p><h2>Subclasses</h2>");
        for (JavaClass subclass : clazz.getSubclasses()) {
            printThing(subclass);
            out.println("<br>");
        }
        out.println("<h2>Instances</h2>");
        link("instances", classId(clazz), "Instances: " + clazz.getInstancesCount(false));
        out.println("<br>");
        link("allInstances", classId(clazz), "Including subclasses: " + clazz.getInstancesCount(true));
        out.println("<br>");
        link("refsByType", classId(clazz), "References by type");
        out.println("<h2>Instance fields</h2>");
        for (JavaField field : clazz.getFields()) {
            print(field.getName());
            out.println("<br>");
        }
        out.println("<h2>Static fields</h2>");
        for (JavaStatic s : clazz.getStatics()) {
            print(s.getField().getName() + " = ");
            printThing(s.getValue());
            out.println("<br>");
        }
    }
}
