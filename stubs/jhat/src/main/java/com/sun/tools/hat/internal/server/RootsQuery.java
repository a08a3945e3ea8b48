// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.ReferenceChain;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * The shortest reference chains from GC roots to an object, the query being its id; references
 * held only through a weak reference's referent are followed only when includeWeak is set.
 */
public class RootsQuery extends QueryHandler {
    private final boolean includeWeak;

    public RootsQuery(boolean includeWeak) {
        this.includeWeak = includeWeak;
    }

    @Override
    public void run() {
        JavaHeapObject target = snapshot.findThing(query);
        if (target == null) {
            startHtml("Object not found: " + query);
            endHtml();
            return;
        }
        startHtml("Root paths to " + target);
        ArrayList<ReferenceChain> chains = chainsFromRoots(target);
        if (chains.isEmpty()) {
            out.println("<p>No root path found.</p>");
        }
        for (ReferenceChain chain : chains) {
            out.print("<p>");
            for (; chain != null; chain = chain.getNext()) {
                printThing(chain.getObj());
                out.print(chain.getNext() == null ? "" : " --&gt; ");
            }
            out.println("</p>");
        }
        endHtml();
    }

    /** A breadth-first walk up the referrers; each chain starts at a root and ends at the target. */
    private ArrayList<ReferenceChain> chainsFromRoots(JavaHeapObject target) {
        ArrayList<ReferenceChain> result = new ArrayList<ReferenceChain>();
        HashSet<JavaHeapObject> visited = new HashSet<JavaHeapObject>();
        LinkedList<ReferenceChain> fifo = new LinkedList<ReferenceChain>();
        visited.add(target);
        fifo.add(new ReferenceChain(target, null));
        while (!fifo.isEmpty()) {
            ReferenceChain chain = fifo.removeFirst();
            if (chain.getObj().isRoot(false)) {
                result.add(chain);
                continue;
            }
            for (Enumeration e = chain.getObj().getReferers(); e.hasMoreElements(); ) {
                JavaHeapObject referrer = (JavaHeapObject) e.nextElement();
                if ((includeWeak || !referrer.refersOnlyWeaklyTo(snapshot, chain.getObj())) && visited.add(referrer)) {
                    fifo.add(new ReferenceChain(referrer, chain));
                }
            }
        }
        return result;
    }
}
