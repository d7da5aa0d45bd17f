/* Part of the stand-in for the host framework's binding: the evaluator of binding expressions. */
package org.zkoss.bind.impl;

import java.io.Serializable;

import jakarta.el.FunctionMapper;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.xel.zel.ExpressionXImpl;
import org.zkoss.xel.ExpressionX;
import org.zkoss.xel.VariableResolver;
import org.zkoss.zk.ui.Component;

/**
 * Evaluates binding expressions (written without {@code ${}}) with Tomcat's EL against a component: its top-level
 * names are the component's variables (see {@link SimpleBindXelContext}).
 */
public class BindEvaluatorXImpl implements BindEvaluatorX, Serializable {
	private final transient FunctionMapper _mapper;

	public BindEvaluatorXImpl(FunctionMapper mapper) {
		_mapper = mapper;
	}

	public ExpressionX parseExpressionX(BindContext ctx, String expression, Class<?> expectedType) {
		return new ExpressionXImpl(expression, expectedType);
	}

	public Object getValue(BindContext ctx, Component comp, ExpressionX expression) {
		return getValue(ctx, comp, expression, null);
	}

	public void setValue(BindContext ctx, Component comp, ExpressionX expression, Object value) {
		setValue(ctx, comp, expression, value, null);
	}

	/** Like {@link #getValue(BindContext, Component, ExpressionX)}; a name the component does not know is asked of fallback. */
	public Object getValue(BindContext ctx, Component comp, ExpressionX expression, VariableResolver fallback) {
		return expression.evaluate(newXelContext(ctx, comp, fallback));
	}

	/** Like {@link #setValue(BindContext, Component, ExpressionX, Object)}; a name the component does not know is asked of fallback. */
	public void setValue(BindContext ctx, Component comp, ExpressionX expression, Object value, VariableResolver fallback) {
		expression.setValue(newXelContext(ctx, comp, fallback), value);
	}

	private SimpleBindXelContext newXelContext(BindContext ctx, Component comp, VariableResolver fallback) {
		return new SimpleBindXelContext(comp, ctx != null ? ctx.getBinder() : null, fallback, _mapper);
	}
}
