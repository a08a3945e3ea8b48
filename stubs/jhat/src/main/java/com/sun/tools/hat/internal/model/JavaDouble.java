// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

public class JavaDouble extends JavaValue {
    JavaDouble(double value) {
        super(value);
    }
}
