// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

/** A primitive value; it prints its value. */
public class JavaValue extends JavaThing {
    final Object value;

    JavaValue(Object value) {
        this.value = value;
    }

    /** The boxed Java value (Boolean, Character, Number) or, for a HackJavaValue, its text. */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
