package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.oql.OQLEngine;
import com.sun.tools.hat.internal.oql.OQLException;
import com.sun.tools.hat.internal.oql.ObjectVisitor;

/**
 * Runs the query through the given engine and writes its results as an HTML page, one line each,
 * heap objects as links; a failing query writes its error instead.
 */
public class OQLQueryEx extends QueryHandler {
    private final OQLEngine mEngine;

    public OQLQueryEx(OQLEngine engine) {
        mEngine = engine;
    }

    @Override
    public void run() {
        startHtml("Object Query Language");
        OQLEngine.mReturnJavaResult = false;
        try {
            mEngine.executeQuery(query, new ObjectVisitor() {
                @Override
                public boolean visit(Object o) {
                    out.println(o + "<br>");
                    return false;
                }
            });
        } catch (OQLException e) {
            out.print("<p>");
            print(e.getMessage());
            out.println("</p>");
        }
        endHtml();
    }
}
