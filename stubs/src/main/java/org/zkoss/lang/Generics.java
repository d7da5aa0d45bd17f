/* Stand-in for the host framework's Generics: a plain replacement written from its callers. */
package org.zkoss.lang;

public class Generics {
	/** An unchecked cast. */
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object o) {
		return (T) o;
	}
}
