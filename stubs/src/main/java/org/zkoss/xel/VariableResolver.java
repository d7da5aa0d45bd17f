/* Stand-in for the host framework's VariableResolver: a plain replacement written from its callers. */
package org.zkoss.xel;

/** Resolves the variables of expressions by name. */
public interface VariableResolver {
	/** The variable's value, or null when it is unknown. */
	Object resolveVariable(String name);
}
