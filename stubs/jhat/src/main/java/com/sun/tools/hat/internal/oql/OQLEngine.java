// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.oql;

import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaObject;
import com.sun.tools.hat.internal.model.JavaObjectArray;
import com.sun.tools.hat.internal.model.JavaThing;
import com.sun.tools.hat.internal.model.JavaValue;
import com.sun.tools.hat.internal.model.JavaValueArray;
import com.sun.tools.hat.internal.model.HackJavaValue;
import com.sun.tools.hat.internal.model.Snapshot;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Runs "select expression [from [instanceof] class identifier [where condition]]": the expression
 * and the condition are JavaScript, run for each instance with the identifier bound to it.
 */
public class OQLEngine {
    /** True: the visitor gets model objects and Java values; false: display text, objects as links. */
    public static boolean mReturnJavaResult = false;

    private static final Pattern QUERY = Pattern.compile(
            "^\\s*select\\s+(.+?)(?:\\s+from\\s+(instanceof\\s+)?(\\S+)\\s+([A-Za-z_$][\\w$]*)(?:\\s+where\\s+(.+))?)?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Snapshot snapshot;

    public OQLEngine(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public void executeQuery(String query, ObjectVisitor visitor) throws OQLException {
        Matcher matcher = QUERY.matcher(query);
        if (!matcher.matches()) {
            throw new OQLException("not a query: select <expression> [from [instanceof] <class> <identifier> [where <condition>]]");
        }
        Context cx = Context.enter();
        try {
            final ScriptableObject scope = cx.initStandardObjects();
            // Only classof is bound in this stub's scope; the real engine also loads its built-in
            // JavaScript helpers, such as the heap object, sizeof, objectid and referrers, so
            // queries that use them fail here.
            scope.put("classof", scope, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Object obj = args.length > 0 && args[0] instanceof Wrapper ? ((Wrapper) args[0]).unwrap() : null;
                    return obj instanceof JavaHeapObject ? toScript(((JavaHeapObject) obj).getClazz(), scope) : null;
                }
            });
            Script select = cx.compileString(matcher.group(1), "select", 1, null);
            if (matcher.group(3) == null) {
                visit(select.exec(cx, scope), visitor);
                return;
            }
            JavaClass clazz = snapshot.findClass(matcher.group(3));
            if (clazz == null) {
                throw new OQLException("class not found: " + matcher.group(3));
            }
            Script where = matcher.group(5) == null ? null : cx.compileString(matcher.group(5), "where", 1, null);
            Enumeration instances = clazz.getInstances(matcher.group(2) != null);
            while (instances.hasMoreElements()) {
                scope.put(matcher.group(4), scope, toScript((JavaThing) instances.nextElement(), scope));
                if (where != null && !Context.toBoolean(where.exec(cx, scope))) {
                    continue;
                }
                if (visit(select.exec(cx, scope), visitor)) {
                    return;
                }
            }
        } catch (RhinoException e) {
            throw new OQLException(e.getMessage());
        } finally {
            Context.exit();
        }
    }

    private static boolean visit(Object result, ObjectVisitor visitor) {
        if (result instanceof Wrapper) {
            result = ((Wrapper) result).unwrap();
        }
        if (result == null || result instanceof Undefined) {
            result = mReturnJavaResult ? null : "null";
        } else if (result instanceof JavaHeapObject) {
            if (!mReturnJavaResult) {
                JavaHeapObject thing = (JavaHeapObject) result;
                result = "<a href=\"object/" + thing.getIdString() + "\">" + escape(thing.toString()) + "</a>";
            }
        } else if (mReturnJavaResult && (result instanceof Number || result instanceof Boolean)) {
            // kept as it is
        } else {
            result = mReturnJavaResult ? Context.toString(result) : escape(Context.toString(result));
        }
        return visitor.visit(result);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A heap thing as the script sees it: a String as its text, a value as a number or boolean. */
    static Object toScript(JavaThing thing, Scriptable scope) {
        if (thing == null || thing instanceof HackJavaValue) {
            return null;
        }
        if (thing instanceof JavaValue) {
            return scriptValue(((JavaValue) thing).getValue());
        }
        if (thing instanceof JavaObject && ((JavaObject) thing).getClazz().isString()) {
            return thing.toString();
        }
        HeapObject wrapper = new HeapObject((JavaHeapObject) thing);
        wrapper.setParentScope(scope);
        return wrapper;
    }

    /** A primitive as the script sees it: a char as a string, any other number as a double. */
    static Object scriptValue(Object value) {
        return value instanceof Character ? String.valueOf(value)
                : value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
    }

    /** An object shows its fields, an array its length and elements, a class its name. */
    static class HeapObject extends ScriptableObject implements Wrapper {
        private final JavaHeapObject thing;

        HeapObject(JavaHeapObject thing) {
            this.thing = thing;
        }

        @Override
        public Object unwrap() {
            return thing;
        }

        @Override
        public String getClassName() {
            return "HeapObject";
        }

        @Override
        public Object getDefaultValue(Class<?> hint) {
            return thing.toString();
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return get(name, start) != NOT_FOUND;
        }

        @Override
        public Object get(String name, Scriptable start) {
            // A class shows only its name in this stub, while the real engine's class wrapper also
            // offers superclass, statics, fields and loader.
            if (thing instanceof JavaClass) {
                return "name".equals(name) ? ((JavaClass) thing).getName() : NOT_FOUND;
            }
            if ("length".equals(name) && (thing instanceof JavaObjectArray || thing instanceof JavaValueArray)) {
                return (double) length();
            }
            if (thing instanceof JavaObject) {
                JavaThing value = ((JavaObject) thing).getField(name);
                return value == null ? NOT_FOUND : toScript(value, getParentScope());
            }
            return NOT_FOUND;
        }

        @Override
        public boolean has(int index, Scriptable start) {
            return index >= 0 && index < length();
        }

        @Override
        public Object get(int index, Scriptable start) {
            if (!has(index, start)) {
                return NOT_FOUND;
            }
            if (thing instanceof JavaObjectArray) {
                return toScript(((JavaObjectArray) thing).getElements()[index], getParentScope());
            }
            return scriptValue(Array.get(((JavaValueArray) thing).getElements(), index));
        }

        private int length() {
            if (thing instanceof JavaObjectArray) {
                return ((JavaObjectArray) thing).getElements().length;
            }
            return thing instanceof JavaValueArray ? ((JavaValueArray) thing).getLength() : 0;
        }
    }
}
