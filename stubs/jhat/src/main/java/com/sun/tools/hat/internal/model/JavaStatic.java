// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

/** A static field of a class and its value, read when asked so that references find their object. */
public class JavaStatic {
    private final JavaField field;
    private final byte[] raw;
    private final Snapshot snapshot;

    JavaStatic(JavaField field, byte[] raw, Snapshot snapshot) {
        this.field = field;
        this.raw = raw;
        this.snapshot = snapshot;
    }

    public JavaField getField() {
        return field;
    }

    public JavaThing getValue() {
        return field.read(snapshot, raw, 0);
    }
}
