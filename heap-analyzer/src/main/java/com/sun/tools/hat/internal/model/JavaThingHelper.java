package com.sun.tools.hat.internal.model;

public class JavaThingHelper {
	/**
	 * Returns the string representation of the thing; String objects get
	 * their id appended after "@".
	 */
	public static String toString(JavaThing thing) {
		if (thing instanceof JavaObject && ((JavaObject) thing).getClazz().isString()) {
			return thing.toString() + "@" + ((JavaObject) thing).getIdString();
		}
		return thing.toString();
	}

	/**
	 * String objects give the class name, "@" and their id. Other things fall back to their own
	 * toString.
	 */
	public static String getIdString(JavaThing thing) {
		if (thing instanceof JavaObject && ((JavaObject) thing).getClazz().isString()) {
			return ((JavaObject) thing).getClazz().getName() + "@" + ((JavaObject) thing).getIdString();
		} else if (thing instanceof JavaHeapObject) {
			return thing.toString();
		}
		return thing.toString();
	}
}
