/* Part of the stand-in for the host framework's binding: a parsed binding expression, evaluated by Tomcat's EL. */
package org.zkoss.bind.xel.zel;

import java.io.Serializable;

import jakarta.el.ELException;
import jakarta.el.ValueExpression;

import org.zkoss.xel.ExpressionX;
import org.zkoss.xel.ValueReference;
import org.zkoss.xel.XelContext;
import org.zkoss.zel.PropertyNotFoundException;
import org.zkoss.zel.PropertyNotWritableException;

/**
 * A binding expression as written in an annotation, without {@code ${}} (e.g. {@code vm.person.name},
 * {@code 'save'}, {@code vm.items[0]}): evaluated as {@code ${...}} in a {@link BindELContext}, coerced to the
 * expected type.
 */
public class ExpressionXImpl implements ExpressionX, Serializable {
	private final String _expr;
	private final Class<?> _expected;

	public ExpressionXImpl(String expr, Class<?> expected) {
		_expr = expr;
		_expected = expected != null ? expected : Object.class;
	}

	public Object evaluate(XelContext ctx) {
		BindELContext elctx = new BindELContext(ctx);
		try {
			return valueExpression(elctx).getValue(elctx);
		} catch (ELException e) {
			throw translate(e);
		}
	}

	public void setValue(XelContext ctx, Object value) {
		BindELContext elctx = new BindELContext(ctx);
		try {
			valueExpression(elctx).setValue(elctx, value);
		} catch (ELException e) {
			throw translate(e);
		}
	}

	public ValueReference getValueReference(XelContext ctx) {
		BindELContext elctx = new BindELContext(ctx);
		try {
			jakarta.el.ValueReference ref = valueExpression(elctx).getValueReference(elctx);
			return ref == null ? null : new ValueReference(ref.getBase(), ref.getProperty());
		} catch (ELException e) {
			throw translate(e);
		}
	}

	private ValueExpression valueExpression(BindELContext elctx) {
		return BindELContext.FACTORY.createValueExpression(elctx, "${" + _expr + "}", _expected);
	}

	/** Missing and read-only properties become this framework's exceptions; a failing method's own exception is rethrown. */
	private RuntimeException translate(ELException e) {
		if (e instanceof jakarta.el.PropertyNotFoundException)
			return new PropertyNotFoundException(e.getMessage(), e);
		if (e instanceof jakarta.el.PropertyNotWritableException)
			return new PropertyNotWritableException(e.getMessage(), e);
		Throwable cause = e.getCause();
		while (cause instanceof java.lang.reflect.InvocationTargetException && cause.getCause() != null)
			cause = cause.getCause();
		return cause instanceof RuntimeException ? (RuntimeException) cause : e;
	}

	public String toString() {
		return _expr;
	}
}
