/* Stand-in for the host framework's ClassResolver: a plain replacement written from its callers. */
package org.zkoss.lang;

/** Resolves a class by name (e.g. a page's imported classes). */
public interface ClassResolver {
	Class<?> resolveClass(String clsName) throws ClassNotFoundException;
}
