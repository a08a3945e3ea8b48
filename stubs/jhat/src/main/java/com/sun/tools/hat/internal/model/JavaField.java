// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

/** A field of a class: its name and its type, 'L' for a reference or a primitive's letter. */
public class JavaField {
    private final String name;
    private final char type;

    public JavaField(String name, char type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** The bytes a value of this type takes in a dump. */
    public int size(int idSize) {
        return sizeOf(type, idSize);
    }

    public static int sizeOf(char type, int idSize) {
        switch (type) {
            case 'L': return idSize;
            case 'Z': case 'B': return 1;
            case 'C': case 'S': return 2;
            case 'I': case 'F': return 4;
            default: return 8;
        }
    }

    /** The value at offset: the heap object a reference names (a HackJavaValue for null) or a primitive. */
    JavaThing read(Snapshot snapshot, byte[] data, int offset) {
        switch (type) {
            case 'L': return snapshot.thingAt(JavaValueArray.idAt(offset, data, snapshot.getIdentifierSize()));
            case 'Z': return new JavaBoolean(JavaValueArray.booleanAt(offset, data));
            case 'C': return new JavaChar(JavaValueArray.charAt(offset, data));
            case 'F': return new JavaFloat(JavaValueArray.floatAt(offset, data));
            case 'D': return new JavaDouble(JavaValueArray.doubleAt(offset, data));
            default: return new JavaValue(JavaValueArray.elementAt(type, offset, data));
        }
    }
}
