/* Stand-in for the host framework's ExpressionX: a plain replacement written from its callers. */
package org.zkoss.xel;

/** A parsed expression that can be read, written and asked for its last step. */
public interface ExpressionX {
	/** The value of the expression. */
	Object evaluate(XelContext ctx);

	/** Sets the value the expression points at. */
	void setValue(XelContext ctx, Object value);

	/**
	 * The base and property of the last step, or null when the expression is not a property path (e.g. a lone
	 * name or a literal).
	 */
	ValueReference getValueReference(XelContext ctx);
}
