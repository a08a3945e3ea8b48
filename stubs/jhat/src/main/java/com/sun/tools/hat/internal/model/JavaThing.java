// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

/** Anything a field, an element or a query can hold: a heap object or a value. */
public abstract class JavaThing {
}
