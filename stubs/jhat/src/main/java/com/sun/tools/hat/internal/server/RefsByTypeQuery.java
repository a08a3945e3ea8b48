// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaThing;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Referrers and referees counted by class, the query being an object's id, or a class's id or
 * name for all its instances together.
 */
public class RefsByTypeQuery extends QueryHandler {
    @Override
    public void run() {
        JavaHeapObject thing = snapshot.findThing(query);
        if (thing == null) {
            thing = snapshot.findClass(query);
        }
        if (thing == null) {
            startHtml("Object not found: " + query);
            endHtml();
            return;
        }
        // jhat's handler accepts only a class; this one also accepts an object's id and then
        // counts that single object's references.
        List<JavaHeapObject> objects = thing instanceof JavaClass
                ? Collections.list((Enumeration<JavaHeapObject>) ((JavaClass) thing).getInstances(false))
                : Collections.singletonList(thing);
        TreeMap<String, Integer> referrers = new TreeMap<String, Integer>();
        TreeMap<String, Integer> referees = new TreeMap<String, Integer>();
        for (JavaHeapObject obj : objects) {
            for (JavaThing referrer : obj.getRefererArray()) {
                count(referrers, (JavaHeapObject) referrer);
            }
            for (JavaHeapObject referee : obj.getReferences()) {
                count(referees, referee);
            }
        }
        startHtml("References by type: " + thing);
        table("Referrers by type", referrers);
        table("Referees by type", referees);
        endHtml();
    }

    private static void count(TreeMap<String, Integer> counts, JavaHeapObject obj) {
        // An object without a class is counted under "?" here, whereas jhat skips it.
        String name = obj.getClazz() == null ? "?" : obj.getClazz().getName();
        Integer count = counts.get(name);
        counts.put(name, count == null ? 1 : count + 1);
    }

    private void table(String title, TreeMap<String, Integer> counts) {
        out.println("<h2>" + title + "</h2><table border=1><tr><th>Class</th><th>Count</th></tr>");
        // Rows come in class-name order; jhat sorts them by count, largest first.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            out.print("<tr><td>");
            JavaClass clazz = snapshot.findClass(entry.getKey());
            if (clazz != null) {
                link("class", classId(clazz), clazz.getName());
            } else {
                print(entry.getKey());
            }
            out.println("</td><td>" + entry.getValue() + "</td></tr>");
        }
        out.println("</table>");
    }
}
