/*
 * Runs text queries and reference-graph searches against a heap snapshot. Each instance query
 * method configures a query handler with an empty URL prefix, the snapshot and the query string,
 * then passes it to runQuery, which captures the handler's output as a string. The static methods
 * walk the graph backwards from a target object through its referrers toward root objects. They
 * collect reference chains, gather the ids on root paths, or test whether any root path exists.
 * getRetainedSize combines handlerRetainedChecks, which supplies candidate objects, with
 * hasRootPath, which decides whether a candidate is kept alive only through objects already
 * counted.
 */
package com.sun.tools.hat.internal.server;

import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaObject;
import com.sun.tools.hat.internal.model.JavaObjectArray;
import com.sun.tools.hat.internal.model.JavaStatic;
import com.sun.tools.hat.internal.model.JavaThing;
import com.sun.tools.hat.internal.model.JavaThingHelper;
import com.sun.tools.hat.internal.model.JavaValueArray;
import com.sun.tools.hat.internal.model.ReferenceChain;
import com.sun.tools.hat.internal.model.Snapshot;
import com.sun.tools.hat.internal.oql.OQLEngine;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class QueryAgent {
    /**
     * The snapshot argument is not stored; every query method takes its own snapshot instead.
     */
    public QueryAgent(Snapshot mSnapshot) {
    }

    public String queryClass(Snapshot snapshot,String query) {
        ClassQuery classQuery = new ClassQuery();
        classQuery.setUrlStart("");
        classQuery.setSnapshot(snapshot);
        classQuery.setQuery(query);
        return runQuery(classQuery);
    }

    public String queryObject(Snapshot snapshot,String query) {
        // An ObjectQuery is held through the ClassQuery type and configured with the same setters.
        ClassQuery objectQuery = new ObjectQuery();
        objectQuery.setUrlStart("");
        objectQuery.setSnapshot(snapshot);
        objectQuery.setQuery(query);
        return runQuery(objectQuery);
    }
    
    public String queryInstances(Snapshot snapshot,String query,boolean includeSubclasses) {
        // includeSubclasses is fixed at construction, so it cannot be changed afterwards with a
        // setter.
        InstancesQuery objectQuery = new InstancesQuery(includeSubclasses);
        objectQuery.setUrlStart("");
        objectQuery.setSnapshot(snapshot);
        objectQuery.setQuery(query);
        return runQuery(objectQuery);
    }
    public String queryRefsByType(Snapshot snapshot,String query) {
        RefsByTypeQuery queryHandler = new RefsByTypeQuery();
        queryHandler.setUrlStart("");
        queryHandler.setSnapshot(snapshot);
        queryHandler.setQuery(query);
        return runQuery(queryHandler);
    }
    
    public String queryRoots(Snapshot snapshot,String query,boolean includeWeak) {
        // includeWeak is passed to the handler's constructor, unlike the query string, which is
        // set afterwards.
        RootsQuery queryHandler = new RootsQuery(includeWeak);
        queryHandler.setUrlStart("");
        queryHandler.setSnapshot(snapshot);
        queryHandler.setQuery(query);
        return runQuery(queryHandler);
    }
    
    public String queryReachableFrom(Snapshot snapshot,String query) {
        ReachableQuery queryHandler = new ReachableQuery();
        queryHandler.setUrlStart("");
        queryHandler.setSnapshot(snapshot);
        queryHandler.setQuery(query);
        return runQuery(queryHandler);
    }
    /**
     * The handler must be fully configured before this call, because it sets the output and runs
     * immediately. The anonymous Writer appends each chunk to the builder. Its flush and close do
     * nothing, so the text stays available after run returns.
     */
    String runQuery(QueryHandler queryHandler){
        final StringBuilder stringBuilder = new StringBuilder();
        queryHandler.setOutput(new PrintWriter( new Writer(){
            @Override  
            public void write(char[] cbuf, int off, int len) throws IOException {
               stringBuilder.append(cbuf, off, len);
            }
            @Override  
            public void flush() throws IOException {

            }
            @Override  
            public void close() throws IOException {

            }   
        } )
        );
        queryHandler.run();
        return stringBuilder.toString();
    }
    
    public String queryOql(OQLEngine mOqlEngine,String query) {
        // No snapshot is set on this handler; it is built from the given OQL engine.
        OQLQueryEx objectQuery = new OQLQueryEx(mOqlEngine);
        objectQuery.setQuery(query);
        objectQuery.setUrlStart("");
        return runQuery(objectQuery);
    }
    
    /**
     * 查找从root到target的所有引用链 searchFirstMatched 是否只搜索第一个( 默认返回所有匹配的引用链 )
     */
    public static ReferenceChain[] rootsetReferencesTo(Snapshot mSnapshot,JavaHeapObject target, boolean includeWeak,boolean searchFirstMatched) {
        // A breadth-first search from the target back through referrers. Each new ReferenceChain
        // links an object to the chain it was reached from. A chain found at a root therefore
        // starts at the root and, by following getNext, ends at the target.
        Vector<ReferenceChain> fifo = new Vector<ReferenceChain>();
        Hashtable<JavaHeapObject,JavaHeapObject> visited = new Hashtable<JavaHeapObject,JavaHeapObject>();
        Vector<ReferenceChain> result = new Vector<ReferenceChain>();

        // The target is marked visited up front, so a cycle leading back to it is never queued
        // again.
        visited.put(target, target);
        fifo.addElement(new ReferenceChain(target, null));

        // while the FIFO is not empty
        while (fifo.size() > 0) {
            // Taking from index 0 and appending at the end makes fifo a queue. Objects are
            // therefore handled in order of hop distance from the target.
            ReferenceChain chain = fifo.elementAt(0);
            fifo.removeElementAt(0);

            // if it's the root, we got one chain.
            JavaHeapObject curr = chain.getObj();
            // A root's chain is recorded but not extended, so no chain passes through one root to
            // reach another.
            if (curr.isRoot(false)) {
                result.addElement(chain);
                if( searchFirstMatched ) {
                	// The method returns on the first add, so result holds exactly one chain here
                	// and the array has length 1.
                	ReferenceChain[] realResult = new ReferenceChain[result.size()];
                	realResult[0] = result.elementAt(0);
                	return realResult;
                }
                else {
                	continue;
                }
            }

            Enumeration referers = curr.getReferers();
            while (referers.hasMoreElements()) {
                JavaHeapObject t = (JavaHeapObject) referers.nextElement();
                if (t != null) {
                    // only if we have not yet visited it; weak refs only when includeWeak is set
                    if (visited.containsKey(t) == false &&
                       (includeWeak || !t.refersOnlyWeaklyTo(mSnapshot, curr))) {
                        visited.put(t, t);
                        fifo.addElement(new ReferenceChain(t, chain));
                    }
                }
            }
        }

        ReferenceChain[] realResult = new ReferenceChain[result.size()];
        for (int i = 0; i < result.size(); i++) {
            realResult[i] = result.elementAt(i);
        }

        return realResult;
    }

    
    /**
     * 查找从root到target的所有引用
     */
    public static ReferenceChain[] rootsetAllReferencesTo(Snapshot mSnapshot,JavaHeapObject target, boolean includeWeak,boolean searchFirstMatched) {
        // Runs the same search as rootsetReferencesTo, but a referrer that was already visited is
        // not dropped. Its chain is parked in toCheckChainList and kept at the end if that object
        // turned out to lie on a root chain.
        Vector<ReferenceChain> fifo = new Vector<ReferenceChain>();
        HashSet<JavaHeapObject> visited = new HashSet<JavaHeapObject>();
        Vector<ReferenceChain> result = new Vector<ReferenceChain>();

        visited.add(target);
        fifo.addElement(new ReferenceChain(target, null));
        // Collects every object on any chain that reached a root, from the root down to the
        // target. The parked chains are tested against this set.
        HashSet<JavaHeapObject> rootpathSet = new HashSet<JavaHeapObject>();
        ArrayList<ReferenceChain> toCheckChainList = new ArrayList<ReferenceChain>();

        // while the FIFO is not empty
        while (fifo.size() > 0) {
            ReferenceChain chain = fifo.elementAt(0);
            fifo.removeElementAt(0);

            // if it's the root, we got one chain.
            JavaHeapObject curr = chain.getObj();
            if (curr.isRoot(false)) {
                result.addElement(chain);
                
                //递归 加入当前路径
                do{
                	rootpathSet.add(chain.getObj());
                	chain = chain.getNext();
                }while(chain!=null);
                
                if( searchFirstMatched ) {
                	ReferenceChain[] realResult = new ReferenceChain[result.size()];
                	realResult[0] = result.elementAt(0);
                	return realResult;
                }
                else {
                	continue;
                }
            }

            Enumeration referers = curr.getReferers();
            while (referers.hasMoreElements()) {
                JavaHeapObject t = (JavaHeapObject) referers.nextElement();
                if (t != null) {
                    // weak refs only when includeWeak is set
                    if ((includeWeak || !t.refersOnlyWeaklyTo(mSnapshot, curr))) {
                    	// For example, suppose A and B both refer to the target, and C refers to
                    	// both. C is queued via A, and when reached again via B the chain
                    	// C→B→target is parked. If C later proves to be a root, the parked chain
                    	// is added as well. A parked chain can also start at an object that is not
                    	// itself a root but lies on a root chain.
                    	if( visited.contains(t) ) {
                    		//如果 t 之前已经处理过了，那么需要再检查一次，因为 t这一向可能已经处理完成并被加入到rootpathSet中
                    		//虽然遍历到达了同一个对象，但是该对象 到达不同rootpath 的路径可能是不一样的
                    		ReferenceChain item = new ReferenceChain(t, chain);
                    		toCheckChainList.add(item);
                    	}
                    	else {
	                        visited.add(t);
	                        ReferenceChain item = new ReferenceChain(t, chain);
	                        fifo.addElement(item);
                    	}
                    }
                }
            }
        }

        // This runs only after the queue is empty, so rootpathSet is complete. A parked chain
        // whose head never appeared on a root chain is discarded.
        for (ReferenceChain chain : toCheckChainList) {
        	if (rootpathSet.contains(chain.getObj())) {
        		result.addElement(chain);
        	}
        }
        ReferenceChain[] realResult = new ReferenceChain[result.size()];
        for (int i = 0; i < result.size(); i++) {
            realResult[i] = result.elementAt(i);
        }

        return realResult;
    }

    /**
     * 返回所有从target到root路径上的对象id
     */
    public static HashSet<String> getAllObjsToRoot(Snapshot mSnapshot,JavaHeapObject target) {
        // Uses the same traversal as rootsetAllReferencesTo, but weak-only references are always
        // skipped and there is no early exit. The chains are then flattened into a set of id
        // strings.
        Vector<ReferenceChain> fifo = new Vector<ReferenceChain>();
        HashSet<JavaHeapObject> visited = new HashSet<JavaHeapObject>();
        Vector<ReferenceChain> result = new Vector<ReferenceChain>();

        visited.add(target);
        fifo.addElement(new ReferenceChain(target, null));
        HashSet<JavaHeapObject> rootpathSet = new HashSet<JavaHeapObject>();
        ArrayList<ReferenceChain> toCheckChainList = new ArrayList<ReferenceChain>();
        // while the FIFO is not empty
        while (fifo.size() > 0) {
            ReferenceChain chain = fifo.elementAt(0);
            fifo.removeElementAt(0);

            // if it's the root, we got one chain.
            JavaHeapObject curr = chain.getObj();
            if (curr.isRoot(false)) {
                result.addElement(chain);
                
                //递归 加入当前路径
                do{
                    rootpathSet.add(chain.getObj());
                    chain = chain.getNext();
                }while(chain!=null);
                
                continue;
            }

            Enumeration referers = curr.getReferers();
            while (referers.hasMoreElements()) {
                JavaHeapObject t = (JavaHeapObject) referers.nextElement();
                if (t != null) {
                    // weak refs are skipped
                    if ((!t.refersOnlyWeaklyTo(mSnapshot, curr))) {
                        if( visited.contains(t) ) {
                            //如果 t 之前已经处理过了，那么需要再检查一次，因为 t这一向可能已经处理完成并被加入到rootpathSet中
                            //虽然遍历到达了同一个对象，但是该对象 到达不同rootpath 的路径可能是不一样的
                            ReferenceChain item = new ReferenceChain(t, chain);
                            toCheckChainList.add(item);
                        }
                        else {
                            visited.add(t);
                            ReferenceChain item = new ReferenceChain(t, chain);
                            fifo.addElement(item);
                        }
                    }
                }
            }
        }

        for (ReferenceChain chain : toCheckChainList) {
        	if (rootpathSet.contains(chain.getObj())) {
        		result.addElement(chain);
        	}
        }
        
        HashSet<String> ret = new HashSet<String>();
        // Parked chains share their tail with root chains, so the same objects come up repeatedly
        // here; the HashSet keeps each string once.
        for (ReferenceChain chain : result) {
            do{
            	String item = JavaThingHelper.toString(chain.getObj());
            	// For strings, JavaThingHelper.toString appends "@" and the id; only the text
            	// after the last "@" is kept, since the string's own text may hold one. Text
            	// without "@" is added whole.
            	if(item.contains("@"))
            		item = item.substring(item.lastIndexOf("@")+1);
                ret.add(item);
                chain = chain.getNext();
            }while(chain!=null);
        }

        return ret;
    }
    
    
    /**
     * 是否有到达ROOT的路径
     */
    public static boolean hasRootPath(Snapshot mSnapshot,JavaHeapObject target,  HashSet<JavaHeapObject> excludeSet,boolean checkAllRootPath) {
        // A breadth-first search from the target through non-weak referrers that stops at the
        // first object isRoot(checkAllRootPath) accepts. If the target itself is in excludeSet,
        // the queue empties at once and the result is false.
        Vector<ReferenceChain> fifo = new Vector<ReferenceChain>();
        Hashtable<JavaHeapObject,JavaHeapObject> visited = new Hashtable<JavaHeapObject,JavaHeapObject>();

        visited.put(target, target);
        fifo.addElement(new ReferenceChain(target, null));
        // while the FIFO is not empty
        while (fifo.size() > 0) {
            ReferenceChain chain = fifo.elementAt(0);
            fifo.removeElementAt(0);

            JavaHeapObject curr = chain.getObj();
            
            // Excluded objects are dequeued but neither tested nor expanded. Any path through them
            // is cut, and an excluded root does not count.
            if( excludeSet.contains(curr) )
            	continue;
            
            // if it's the root, a path exists.
            if (curr.isRoot(checkAllRootPath)) {
                return true;
            }
            
            Enumeration referers = curr.getReferers();
            while (referers.hasMoreElements()) {
                JavaHeapObject t = (JavaHeapObject) referers.nextElement();
                if (t != null) {
                    // only if we have not yet visited it; weak refs are skipped
                    if (visited.containsKey(t) == false &&
                       (!t.refersOnlyWeaklyTo(mSnapshot, curr))) {
                        visited.put(t, t);
                        fifo.addElement(new ReferenceChain(t, chain));
                    }
                }
            }
        }
        // Every referrer reachable without exclusions or weak-only links was examined and none was
        // a root.
        return false;
    }

    
    /**
     * Appends to checks the heap objects that thing refers to directly. These are the static
     * values of a class, the elements of an object array, or the field values of an object. A
     * primitive array adds nothing. Other values, such as primitives or nulls, are filtered out by
     * the instanceof tests.
     */
    static void handlerRetainedChecks(JavaHeapObject thing,LinkedList<JavaHeapObject> checks, boolean checkArray) {
    	if( thing instanceof JavaClass ) {
    		for(JavaStatic javaStatic : ((JavaClass)thing).getStatics()) {
    			if( javaStatic.getValue() instanceof JavaHeapObject )
    				checks.add((JavaHeapObject) javaStatic.getValue());
    		}
    	}
    	else if( thing instanceof JavaValueArray ) {
    		
    	}
    	else if( thing instanceof JavaObjectArray ) {
    		for( JavaThing javaThing: ((JavaObjectArray)thing).getElements() ) {
    			// With checkArray false, each element is queued and so is one level of its
    			// contents; the nested call passes true, so recursion stops there.
    			if(checkArray) {
    				if(javaThing instanceof JavaHeapObject)
	    				checks.add((JavaHeapObject) javaThing);
    			}
    			else {
    				if(javaThing instanceof JavaHeapObject)
	    				checks.add((JavaHeapObject) javaThing);
    				if(javaThing instanceof JavaHeapObject)
	    				handlerRetainedChecks((JavaHeapObject)javaThing,checks, true);
    			}
    		}
    	}
    	else if( thing instanceof JavaObject ) {
    		for( JavaThing javaThing: ((JavaObject) thing).getFields() ) {
    			if(javaThing instanceof JavaHeapObject)
    				checks.add((JavaHeapObject) javaThing);
    		}
    	}
    }
    /**
     * 计算 retained
     */
    public static String getRetainedSize(Snapshot mSnapshot,JavaHeapObject thing,long maxCheckCount) {
    	// Estimates retained size starting from thing. Each candidate it refers to is counted if
    	// it has no root path once the already-retained objects are excluded. A counted
    	// candidate's own references then become candidates in turn.
    	int ret = 0;
    	HashSet<JavaHeapObject> retainSet = new HashSet<JavaHeapObject>();
    	HashSet<JavaHeapObject> checkedSet = new HashSet<JavaHeapObject>();
    	// Putting thing in retainSet means hasRootPath ignores paths through it. Objects reachable
    	// from a root only via thing are therefore counted as retained.
    	retainSet.add(thing);
    	checkedSet.add(thing);
    	
    	ret+=thing.getSize();
    	
    	LinkedList<JavaHeapObject> checks = new LinkedList<JavaHeapObject>();
    	handlerRetainedChecks(thing,checks,false);
    	
        while (checks.size() > 0) {
            JavaHeapObject check = checks.get(0);
            checks.remove(0);
            
            if( checkedSet.contains(check) )
            	continue;
            
            // For example, thing T refers to A, and T is A's only referrer. The search from A
            // finds only T, which is excluded, so A's size is added. If a root also refers to A, a
            // path is found and A is not counted.
            if( !hasRootPath(mSnapshot,check,retainSet,true) ) {
            	handlerRetainedChecks(check,checks,false);
            	retainSet.add(check);
            	ret+=check.getSize();
            }
            
            // Each dequeued candidate is marked checked whether or not it was retained. It is
            // evaluated only once, even if later retained objects would cut the root path it had.
            checkedSet.add(check);
            // A maxCheckCount of zero or less means no limit. Since checkedSet starts with thing,
            // a limit of 10 stops after 10 candidates and returns the partial sum with a ">="
            // prefix, such as ">=1024".
            if( maxCheckCount>0 &&  checkedSet.size()>maxCheckCount) {
            	return ">="+String.valueOf(ret);
            }
        }
    	
    	// Reached only when every candidate was checked within the limit, so the sum carries no
    	// prefix.
    	return String.valueOf(ret);
    }

}
