// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

import java.util.List;

/** An array of references, kept as the dump's id bytes. */
public class JavaObjectArray extends JavaHeapObject {
    final long classId;
    private final byte[] data;
    JavaClass clazz;

    JavaObjectArray(long id, long classId, byte[] data) {
        super(id);
        this.classId = classId;
        this.data = data;
    }

    @Override
    public JavaClass getClazz() {
        return clazz;
    }

    public byte[] getValue() {
        return data;
    }

    public long objectIdAt(int offset, byte[] bytes) {
        return JavaValueArray.idAt(offset, bytes, clazz.getSnapshot().getIdentifierSize());
    }

    @Override
    public int getSize() {
        return data.length;
    }

    /** The elements' heap objects, null where an element is null. */
    public JavaThing[] getElements() {
        Snapshot snapshot = clazz.getSnapshot();
        int idSize = snapshot.getIdentifierSize();
        JavaThing[] elements = new JavaThing[data.length / idSize];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = snapshot.findThing(objectIdAt(i * idSize, data));
        }
        return elements;
    }

    public JavaThing[] getValues() {
        return getElements();
    }

    @Override
    void addReferences(List<JavaHeapObject> refs) {
        for (JavaThing element : getElements()) {
            if (element instanceof JavaHeapObject) {
                refs.add((JavaHeapObject) element);
            }
        }
    }
}
