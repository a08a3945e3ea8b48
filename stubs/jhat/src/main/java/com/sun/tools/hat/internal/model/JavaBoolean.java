// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

public class JavaBoolean extends JavaValue {
    JavaBoolean(boolean value) {
        super(value);
    }
}
