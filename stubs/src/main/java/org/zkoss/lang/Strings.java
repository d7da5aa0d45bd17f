/* Stand-in for the host framework's Strings: a plain replacement written from its callers. */
package org.zkoss.lang;

public class Strings {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
