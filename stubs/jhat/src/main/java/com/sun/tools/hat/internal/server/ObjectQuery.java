// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaField;
import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaObject;
import com.sun.tools.hat.internal.model.JavaObjectArray;
import com.sun.tools.hat.internal.model.JavaThing;
import com.sun.tools.hat.internal.model.JavaValueArray;

import java.lang.reflect.Array;
import java.util.Enumeration;

/** The page of an object, the query being its id: its class, fields or elements, and referrers. */
public class ObjectQuery extends ClassQuery {
    @Override
    public void run() {
        JavaHeapObject thing = snapshot.findThing(query);
        if (thing == null) {
            startHtml("Object not found: " + query);
        } else if (thing instanceof JavaClass) {
            printClass((JavaClass) thing);
        } else {
            printObject(thing);
        }
        endHtml();
    }

    private void printObject(JavaHeapObject thing) {
        startHtml(thing.toString());
        out.print("<p>Class: ");
        printThing(thing.getClazz());
        out.println("<br>Size: " + thing.getSize() + "</p>");
        if (thing instanceof JavaObject) {
            out.println("<h2>Fields</h2>");
            JavaField[] fields = thing.getClazz().getFieldsForInstance();
            JavaThing[] values = ((JavaObject) thing).getFields();
            for (int i = 0; i < fields.length; i++) {
                print(fields[i].getName() + " = ");
                printThing(values[i]);
                out.println("<br>");
            }
        } else {
            out.println("<h2>Elements</h2>");
            Object elements = thing instanceof JavaObjectArray ? ((JavaObjectArray) thing).getElements()
                    : ((JavaValueArray) thing).getElements();
            for (int i = 0; i < Array.getLength(elements); i++) {
                print("[" + i + "] = ");
                Object element = Array.get(elements, i);
                if (element instanceof JavaThing || element == null) {
                    printThing((JavaThing) element);
                } else {
                    print(element.toString());
                }
                out.println("<br>");
            }
        }
        out.println("<h2>References to this object</h2>");
        for (Enumeration e = thing.getReferers(); e.hasMoreElements(); ) {
            printThing((JavaThing) e.nextElement());
            out.println("<br>");
        }
        out.println("<h2>Other queries</h2>");
        link("refsByType", thing.getIdString(), "References by type");
        out.println("<br>");
        link("roots", thing.getIdString(), "Reference chains from roots (without weak references)");
        out.println("<br>");
        link("allRoots", thing.getIdString(), "Reference chains from roots (with weak references)");
        out.println("<br>");
        link("reachableFrom", thing.getIdString(), "Objects reachable from here");
        out.println("<br>");
    }
}
