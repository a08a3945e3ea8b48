// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaThing;
import com.sun.tools.hat.internal.model.Snapshot;

import java.io.PrintWriter;

/**
 * Writes one HTML page about the snapshot to the output. Links read urlStart + command + "/" + id,
 * command being class, object, instances, allInstances, refsByType, roots, allRoots or reachableFrom.
 */
public abstract class QueryHandler implements Runnable {
    protected String urlStart = "";
    protected String query;
    protected Snapshot snapshot;
    protected PrintWriter out;

    public void setUrlStart(String urlStart) {
        this.urlStart = urlStart;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setSnapshot(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public void setOutput(PrintWriter out) {
        this.out = out;
    }

    @Override
    public abstract void run();

    protected void startHtml(String title) {
        out.print("<html><head><title>");
        print(title);
        out.print("</title></head><body><h1>");
        print(title);
        out.println("</h1>");
    }

    protected void endHtml() {
        out.println("</body></html>");
        out.flush();
    }

    protected void print(String text) {
        out.print(String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
    }

    protected void link(String command, String id, String label) {
        out.print("<a href=\"" + urlStart + command + "/" + id + "\">");
        print(label);
        out.print("</a>");
    }

    /** A class's link opens its page, an object's its page; a value is printed. */
    protected void printThing(JavaThing thing) {
        if (thing instanceof JavaClass) {
            link("class", classId((JavaClass) thing), thing.toString());
        } else if (thing instanceof JavaHeapObject) {
            link("object", ((JavaHeapObject) thing).getIdString(), thing.toString());
        } else {
            print(String.valueOf(thing));
        }
    }

    /** A class made up by the reader has no id, so its name stands for it. */
    protected static String classId(JavaClass clazz) {
        return clazz.getId() == -1 ? clazz.getName() : clazz.getIdString();
    }
}
