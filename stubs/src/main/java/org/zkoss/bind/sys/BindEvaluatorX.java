/* Stand-in for the host framework's BindEvaluatorX: a plain replacement written from its callers. */
package org.zkoss.bind.sys;

import org.zkoss.bind.BindContext;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zk.ui.Component;

/** Parses and evaluates binding expressions (e.g. {@code vm.person.name}) against a component. */
public interface BindEvaluatorX {
	ExpressionX parseExpressionX(BindContext ctx, String expression, Class<?> expectedType);

	Object getValue(BindContext ctx, Component comp, ExpressionX expression);

	void setValue(BindContext ctx, Component comp, ExpressionX expression, Object value);
}
