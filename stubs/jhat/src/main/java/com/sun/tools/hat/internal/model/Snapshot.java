// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A heap dump read by parser.Reader: its objects by id and its classes by name. */
public class Snapshot {
    private final int idSize;
    private final HashMap<Long, JavaHeapObject> things = new HashMap<Long, JavaHeapObject>();
    private final ArrayList<JavaClass> classes = new ArrayList<JavaClass>();
    private final HashMap<String, JavaClass> classesByName = new HashMap<String, JavaClass>();
    /** Root record ids, true for a root of a known kind. */
    private final HashMap<Long, Boolean> roots = new HashMap<Long, Boolean>();

    public Snapshot(int idSize) {
        this.idSize = idSize;
    }

    public int getIdentifierSize() {
        return idSize;
    }

    public void addThing(JavaHeapObject thing) {
        things.put(thing.getId(), thing);
        if (thing instanceof JavaClass) {
            addClass((JavaClass) thing);
        }
    }

    private void addClass(JavaClass clazz) {
        classes.add(clazz);
        if (!classesByName.containsKey(clazz.getName())) {
            classesByName.put(clazz.getName(), clazz);
        }
    }

    public void addRoot(long id, boolean knownKind) {
        Boolean known = roots.get(id);
        roots.put(id, knownKind || (known != null && known));
    }

    public JavaHeapObject findThing(long id) {
        return things.get(id);
    }

    /** An id written "0x1a2b"; null for anything else. */
    public JavaHeapObject findThing(String id) {
        try {
            return findThing(Long.parseUnsignedLong(id.trim().substring(2), 16));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The object an id names, a HackJavaValue for null or an id the dump lacks. */
    JavaThing thingAt(long id) {
        JavaHeapObject thing = findThing(id);
        return thing != null ? thing : new HackJavaValue("null");
    }

    /** By name ("java.lang.String", "[I") or by "0x" id. */
    public JavaClass findClass(String name) {
        if (name.startsWith("0x")) {
            JavaHeapObject thing = findThing(name);
            return thing instanceof JavaClass ? (JavaClass) thing : null;
        }
        return classesByName.get(name);
    }

    public Iterator<JavaClass> getClasses() {
        return Collections.unmodifiableList(classes).iterator();
    }

    /**
     * Links every object to its class and every class to its superclass and loader, marks the
     * roots, sorts the classes by name and, with calculateRefs, builds every object's referrers.
     */
    public void resolve(boolean calculateRefs) {
        for (JavaClass clazz : new ArrayList<JavaClass>(classes)) {
            JavaHeapObject superclass = findThing(clazz.superId);
            if (superclass instanceof JavaClass) {
                clazz.superclass = (JavaClass) superclass;
                clazz.superclass.subclasses.add(clazz);
            }
            clazz.loader = findThing(clazz.loaderId);
        }
        for (JavaHeapObject thing : things.values()) {
            if (thing instanceof JavaObject) {
                JavaObject obj = (JavaObject) thing;
                obj.clazz = (JavaClass) findThing(obj.classId);
                obj.clazz.instances.add(obj);
            } else if (thing instanceof JavaObjectArray) {
                JavaObjectArray array = (JavaObjectArray) thing;
                array.clazz = (JavaClass) findThing(array.classId);
                array.clazz.instances.add(array);
            } else if (thing instanceof JavaValueArray) {
                JavaValueArray array = (JavaValueArray) thing;
                array.clazz = primitiveArrayClass((char) array.getElementType());
                array.clazz.instances.add(array);
            }
        }
        for (Map.Entry<Long, Boolean> root : roots.entrySet()) {
            JavaHeapObject thing = findThing(root.getKey());
            if (thing != null) {
                thing.anyRoot = true;
                thing.knownRoot |= root.getValue();
            }
        }
        Collections.sort(classes, new Comparator<JavaClass>() {
            @Override
            public int compare(JavaClass a, JavaClass b) {
                return a.getName().compareTo(b.getName());
            }
        });
        if (calculateRefs) {
            List<JavaHeapObject> refs = new ArrayList<JavaHeapObject>();
            for (JavaHeapObject thing : things.values()) {
                refs.clear();
                thing.addReferences(refs);
                for (JavaHeapObject ref : refs) {
                    ref.addReferer(thing);
                }
            }
        }
    }

    /** The class "[I" and so on; made up, with id -1, when the dump has no record of it. */
    private JavaClass primitiveArrayClass(char type) {
        String name = "[" + type;
        JavaClass clazz = classesByName.get(name);
        if (clazz == null) {
            clazz = new JavaClass(this, -1, name, 0, 0, 0, new JavaField[0], new JavaStatic[0]);
            addClass(clazz);
        }
        return clazz;
    }
}
