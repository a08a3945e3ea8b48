// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

public class JavaChar extends JavaValue {
    JavaChar(char value) {
        super(value);
    }
}
