// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.oql;

/** Receives each result of a query; returning true stops the query. */
public interface ObjectVisitor {
    boolean visit(Object o);
}
