/*
 * Reads one element from a heap-snapshot array without building the whole element list. Object
 * arrays are decoded as identifiers and resolved through the owning snapshot. Primitive arrays are
 * decoded from their type code. Both methods return null for an index at or beyond the end.
 */
package com.sun.tools.hat.internal.model;

public class JavaObjectHelper {

    public static JavaThing getObjectArrayElement(JavaObjectArray mJavaObjectArray,int index) {
		   Snapshot snapshot = mJavaObjectArray.getClazz().getSnapshot();
	       byte[] data = mJavaObjectArray.getValue();
	       int idSize = snapshot.getIdentifierSize();
	       // The element count comes from the raw byte length. For example, 40 bytes with 8-byte
	       // identifiers gives 5 elements, so index 5 returns null.
	       int numElements = data.length / idSize;

	       if (index >= numElements) {
	           return null;
	       }
	       long id = mJavaObjectArray.objectIdAt(index * idSize, data);
	       return snapshot.findThing(id);
	}
 
    
    public static Object getValueArrayElement(JavaValueArray mJavaValueArray,int index) {
 	   int len = mJavaValueArray.getLength();
       byte  et = mJavaValueArray.getElementType();
       if (index >= len) return null;

       byte[] data = mJavaValueArray.getValue();

       // The byte offset is the index times the element width. Booleans and bytes use the index
       // directly. For example, int index 3 is read at offset 12, and a double at index 2 at
       // offset 16.
       switch (et) {
           case 'Z':
               return JavaValueArray.booleanAt(index, data);
           case 'B':
               return JavaValueArray.byteAt(index, data);
           case 'C':
               return JavaValueArray.charAt(index * 2, data);
           case 'S':
               return JavaValueArray.shortAt(index * 2, data);
           case 'I':
               return JavaValueArray.intAt(index * 4, data);
           case 'J':
               return JavaValueArray.longAt(index * 8, data);
           case 'F':
               return JavaValueArray.floatAt(index * 4, data);
           case 'D':
               return JavaValueArray.doubleAt(index * 8, data);
           default:
               throw new RuntimeException("unknown primitive type?");
       }
	}
    
}
