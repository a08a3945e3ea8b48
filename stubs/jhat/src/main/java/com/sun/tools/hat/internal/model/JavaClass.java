// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** A class of the dump, with its fields, statics, subclasses and instances. */
public class JavaClass extends JavaHeapObject {
    private final Snapshot snapshot;
    private final String name;
    final long superId, loaderId;
    private final int instanceSize;
    private final JavaField[] fields;
    private final JavaStatic[] statics;
    JavaClass superclass;
    JavaHeapObject loader;
    final ArrayList<JavaClass> subclasses = new ArrayList<JavaClass>();
    final ArrayList<JavaHeapObject> instances = new ArrayList<JavaHeapObject>();
    private JavaField[] fieldsForInstance;

    JavaClass(Snapshot snapshot, long id, String name, long superId, long loaderId, int instanceSize,
              JavaField[] fields, JavaStatic[] statics) {
        super(id);
        this.snapshot = snapshot;
        this.name = name;
        this.superId = superId;
        this.loaderId = loaderId;
        this.instanceSize = instanceSize;
        this.fields = fields;
        this.statics = statics;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public String getName() {
        return name;
    }

    public boolean isString() {
        return "java.lang.String".equals(name);
    }

    /** True for java.lang.ref.Reference and its subclasses, whose referent is held weakly. */
    boolean isReference() {
        for (JavaClass c = this; c != null; c = c.superclass) {
            if ("java.lang.ref.Reference".equals(c.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JavaClass getClazz() {
        return snapshot.findClass("java.lang.Class");
    }

    @Override
    public int getSize() {
        // This stub always gives 0 for a class object, whereas jhat's JavaClass.getSize gives the
        // instance size of java.lang.Class and gives 0 only when that class is not found.
        return 0;
    }

    public int getInstanceSize() {
        return instanceSize;
    }

    public JavaClass getSuperclass() {
        return superclass;
    }

    public JavaHeapObject getLoader() {
        return loader;
    }

    public JavaField[] getFields() {
        return fields;
    }

    public JavaStatic[] getStatics() {
        return statics;
    }

    /** The class's own fields, then those of its superclass and so on up. */
    public JavaField[] getFieldsForInstance() {
        if (fieldsForInstance == null) {
            // jhat's JavaClass lists the topmost superclass's fields first, and its JavaObject
            // reorders the dump's values to match; this stub keeps the dump's own order, with the
            // class's own fields first.
            ArrayList<JavaField> all = new ArrayList<JavaField>();
            for (JavaClass c = this; c != null; c = c.superclass) {
                Collections.addAll(all, c.fields);
            }
            fieldsForInstance = all.toArray(new JavaField[0]);
        }
        return fieldsForInstance;
    }

    public JavaClass[] getSubclasses() {
        return subclasses.toArray(new JavaClass[0]);
    }

    public Enumeration getInstances(boolean includeSubclasses) {
        if (!includeSubclasses) {
            return Collections.enumeration(instances);
        }
        ArrayList<JavaHeapObject> all = new ArrayList<JavaHeapObject>(instances);
        for (JavaClass subclass : subclasses) {
            all.addAll(Collections.list((Enumeration<JavaHeapObject>) subclass.getInstances(true)));
        }
        return Collections.enumeration(all);
    }

    public int getInstancesCount(boolean includeSubclasses) {
        int count = instances.size();
        if (includeSubclasses) {
            for (JavaClass subclass : subclasses) {
                count += subclass.getInstancesCount(true);
            }
        }
        return count;
    }

    @Override
    void addReferences(List<JavaHeapObject> refs) {
        if (superclass != null) {
            refs.add(superclass);
        }
        if (loader != null) {
            refs.add(loader);
        }
        for (JavaStatic s : statics) {
            if (s.getValue() instanceof JavaHeapObject) {
                refs.add((JavaHeapObject) s.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return "class " + name + "@" + getIdString();
    }
}
