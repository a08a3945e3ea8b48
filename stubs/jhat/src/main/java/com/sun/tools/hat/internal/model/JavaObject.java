// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

import java.util.List;

/** An instance; its field values stay the dump's bytes until they are asked for. */
public class JavaObject extends JavaHeapObject {
    final long classId;
    private final byte[] data;
    JavaClass clazz;

    JavaObject(long id, long classId, byte[] data) {
        super(id);
        this.classId = classId;
        this.data = data;
    }

    @Override
    public JavaClass getClazz() {
        return clazz;
    }

    @Override
    public int getSize() {
        return clazz.getInstanceSize();
    }

    /** The values in the order of getClazz().getFieldsForInstance(). */
    public JavaThing[] getFields() {
        JavaField[] fields = clazz.getFieldsForInstance();
        JavaThing[] values = new JavaThing[fields.length];
        int idSize = clazz.getSnapshot().getIdentifierSize();
        int offset = 0;
        for (int i = 0; i < fields.length && offset < data.length; i++) {
            values[i] = fields[i].read(clazz.getSnapshot(), data, offset);
            offset += fields[i].size(idSize);
        }
        return values;
    }

    /** The value of the first field of that name, the class's own before the inherited ones. */
    public JavaThing getField(String name) {
        JavaField[] fields = clazz.getFieldsForInstance();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return getFields()[i];
            }
        }
        return null;
    }

    @Override
    void addReferences(List<JavaHeapObject> refs) {
        for (JavaThing value : getFields()) {
            if (value instanceof JavaHeapObject) {
                refs.add((JavaHeapObject) value);
            }
        }
    }

    @Override
    public boolean refersOnlyWeaklyTo(Snapshot snapshot, JavaThing other) {
        if (!clazz.isReference()) {
            return false;
        }
        JavaField[] fields = clazz.getFieldsForInstance();
        JavaThing[] values = getFields();
        boolean viaReferent = false;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == other) {
                if (!fields[i].getName().equals("referent")) {
                    return false;
                }
                viaReferent = true;
            }
        }
        return viaReferent;
    }

    /** A java.lang.String prints its text; any other instance its class name and id. */
    @Override
    public String toString() {
        if (clazz == null || !clazz.isString()) {
            return super.toString();
        }
        JavaThing value = getField("value");
        if (!(value instanceof JavaValueArray)) {
            return "";
        }
        JavaValueArray array = (JavaValueArray) value;
        if (array.getElementType() == 'C') {
            return new String((char[]) array.getElements());
        }
        StringBuilder text = new StringBuilder();
        for (byte b : array.getValue()) {
            text.append(text.length() > 0 ? ", " : "").append(String.format("0x%02x", b & 0xff));
        }
        return text.toString();
    }
}
