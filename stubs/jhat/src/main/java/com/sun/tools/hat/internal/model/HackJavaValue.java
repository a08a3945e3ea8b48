// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

/** Stands where no heap object is, such as a null reference, which prints "null". */
public class HackJavaValue extends JavaValue {
    HackJavaValue(String text) {
        super(text);
    }
}
