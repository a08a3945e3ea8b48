// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

import java.lang.reflect.Array;

/** An array of primitives, kept as the dump's big-endian bytes. */
public class JavaValueArray extends JavaHeapObject {
    private final char elementType;
    private final byte[] data;
    JavaClass clazz;

    JavaValueArray(long id, char elementType, byte[] data) {
        super(id);
        this.elementType = elementType;
        this.data = data;
    }

    @Override
    public JavaClass getClazz() {
        return clazz;
    }

    public int getLength() {
        return data.length / JavaField.sizeOf(elementType, 0);
    }

    public byte getElementType() {
        return (byte) elementType;
    }

    public byte[] getValue() {
        return data;
    }

    @Override
    public int getSize() {
        return data.length;
    }

    /** The elements as a Java primitive array: char[], int[] and so on. */
    public Object getElements() {
        int length = getLength();
        int size = JavaField.sizeOf(elementType, 0);
        Object array = Array.newInstance(primitiveClass(elementType), length);
        for (int i = 0; i < length; i++) {
            Array.set(array, i, elementAt(elementType, i * size, data));
        }
        return array;
    }

    static Class<?> primitiveClass(char type) {
        switch (type) {
            case 'Z': return boolean.class;
            case 'B': return byte.class;
            case 'C': return char.class;
            case 'S': return short.class;
            case 'I': return int.class;
            case 'J': return long.class;
            case 'F': return float.class;
            default: return double.class;
        }
    }

    /** The boxed primitive of the given type at a byte offset. */
    static Object elementAt(char type, int offset, byte[] data) {
        switch (type) {
            case 'Z': return booleanAt(offset, data);
            case 'B': return byteAt(offset, data);
            case 'C': return charAt(offset, data);
            case 'S': return shortAt(offset, data);
            case 'I': return intAt(offset, data);
            case 'J': return longAt(offset, data);
            case 'F': return floatAt(offset, data);
            default: return doubleAt(offset, data);
        }
    }

    static long idAt(int offset, byte[] data, int idSize) {
        return idSize == 4 ? intAt(offset, data) & 0xffffffffL : longAt(offset, data);
    }

    public static boolean booleanAt(int offset, byte[] data) {
        return data[offset] != 0;
    }

    public static byte byteAt(int offset, byte[] data) {
        return data[offset];
    }

    public static char charAt(int offset, byte[] data) {
        return (char) shortAt(offset, data);
    }

    public static short shortAt(int offset, byte[] data) {
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    public static int intAt(int offset, byte[] data) {
        return ((shortAt(offset, data) & 0xffff) << 16) | (shortAt(offset + 2, data) & 0xffff);
    }

    public static long longAt(int offset, byte[] data) {
        return ((long) intAt(offset, data) << 32) | (intAt(offset + 4, data) & 0xffffffffL);
    }

    public static float floatAt(int offset, byte[] data) {
        return Float.intBitsToFloat(intAt(offset, data));
    }

    public static double doubleAt(int offset, byte[] data) {
        return Double.longBitsToDouble(longAt(offset, data));
    }
}
