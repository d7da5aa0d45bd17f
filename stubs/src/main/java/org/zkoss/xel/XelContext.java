/* Stand-in for the host framework's XelContext: a plain replacement written from its callers. */
package org.zkoss.xel;

import jakarta.el.FunctionMapper;

/** What an expression is evaluated with: the resolver of its top-level names and its functions. */
public interface XelContext {
	VariableResolver getVariableResolver();

	/** The functions, or null for none. */
	FunctionMapper getFunctionMapper();
}
