// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.oql;

/** A query that could not be parsed or run. */
public class OQLException extends Exception {
    public OQLException(String message) {
        super(message);
    }
}
