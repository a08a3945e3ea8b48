// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** An object of the heap: an instance, an array or a class. */
public abstract class JavaHeapObject extends JavaThing {
    private final long id;
    private ArrayList<JavaHeapObject> referers = null;
    /** Named by a GC-root record of a known kind, and by any root record, ROOT UNKNOWN too. */
    boolean knownRoot, anyRoot;

    JavaHeapObject(long id) {
        this.id = id;
    }

    public abstract JavaClass getClazz();

    public abstract int getSize();

    public long getId() {
        return id;
    }

    public String getIdString() {
        return "0x" + Long.toHexString(id);
    }

    /** The objects this one refers to; Snapshot.resolve turns them into referrers. */
    void addReferences(List<JavaHeapObject> refs) {
    }

    /** The objects this one refers to, in field or element order, repeats included. */
    public List<JavaHeapObject> getReferences() {
        ArrayList<JavaHeapObject> refs = new ArrayList<JavaHeapObject>();
        addReferences(refs);
        return refs;
    }

    void addReferer(JavaHeapObject referer) {
        if (referers == null) {
            referers = new ArrayList<JavaHeapObject>(2);
        }
        if (referers.isEmpty() || referers.get(referers.size() - 1) != referer) {
            referers.add(referer);
        }
    }

    public Enumeration getReferers() {
        return Collections.enumeration(referers == null ? Collections.<JavaHeapObject>emptyList() : referers);
    }

    public JavaThing[] getRefererArray() {
        return referers == null ? new JavaThing[0] : referers.toArray(new JavaThing[0]);
    }

    /** True when this object reaches other only through the referent of a java.lang.ref.Reference. */
    public boolean refersOnlyWeaklyTo(Snapshot snapshot, JavaThing other) {
        return false;
    }

    public boolean isRoot(boolean includeUnknown) {
        return includeUnknown ? anyRoot : knownRoot;
    }

    @Override
    public String toString() {
        return (getClazz() == null ? "?" : getClazz().getName()) + "@" + getIdString();
    }
}
