// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.model.JavaHeapObject;

import java.util.LinkedHashSet;
import java.util.LinkedList;

/** The objects reachable from an object, the query being its id, with their total size. */
public class ReachableQuery extends QueryHandler {
    @Override
    public void run() {
        JavaHeapObject start = snapshot.findThing(query);
        if (start == null) {
            startHtml("Object not found: " + query);
            endHtml();
            return;
        }
        LinkedHashSet<JavaHeapObject> reached = new LinkedHashSet<JavaHeapObject>();
        LinkedList<JavaHeapObject> work = new LinkedList<JavaHeapObject>();
        reached.add(start);
        work.add(start);
        long total = 0;
        while (!work.isEmpty()) {
            JavaHeapObject obj = work.removeFirst();
            total += obj.getSize();
            for (JavaHeapObject ref : obj.getReferences()) {
                if (reached.add(ref)) {
                    work.add(ref);
                }
            }
        }
        startHtml("Objects reachable from " + start);
        out.println("<p>" + reached.size() + " objects, total size " + total + " bytes</p>");
        for (JavaHeapObject obj : reached) {
            printThing(obj);
            out.println(" (" + obj.getSize() + " bytes)<br>");
        }
        endHtml();
    }
}
