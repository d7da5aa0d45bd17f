/* Stand-in for the host framework's Objects: a plain replacement written from its callers. */
package org.zkoss.lang;

import java.util.Arrays;

public class Objects {
	/** Whether two objects are equal; arrays (also primitive ones) are compared by content. */
	public static boolean equals(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a.getClass().isArray() && b.getClass().isArray())
			return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
		return a.equals(b);
	}

	/** Like String.valueOf (null gives "null"), but arrays are written by content. */
	public static String toString(Object o) {
		if (o != null && o.getClass().isArray()) {
			String s = Arrays.deepToString(new Object[] {o});
			return s.substring(1, s.length() - 1);
		}
		return String.valueOf(o);
	}
}
