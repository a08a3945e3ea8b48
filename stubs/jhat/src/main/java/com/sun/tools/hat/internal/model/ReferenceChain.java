// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

/** One step of a path of references: an object and the chain it leads on to. */
public class ReferenceChain {
    private final JavaHeapObject obj;
    private final ReferenceChain next;

    public ReferenceChain(JavaHeapObject obj, ReferenceChain next) {
        this.obj = obj;
        this.next = next;
    }

    public JavaHeapObject getObj() {
        return obj;
    }

    public ReferenceChain getNext() {
        return next;
    }
}
