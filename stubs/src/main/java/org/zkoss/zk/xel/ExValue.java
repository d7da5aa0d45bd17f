/* Stand-in for the host framework's ExValue: a plain replacement written from its callers. */
package org.zkoss.zk.xel;

import java.io.Serializable;
import java.util.Map;

import jakarta.el.ELContext;
import jakarta.el.ELResolver;
import jakarta.el.ExpressionFactory;
import jakarta.el.StandardELContext;

import org.zkoss.lang.Classes;
import org.zkoss.xel.VariableResolver;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;

/**
 * A value of a page element: a literal, or a text with {@code ${...}} expressions evaluated (by Tomcat's EL)
 * against a component or a page.
 */
public class ExValue implements Serializable {
	private static final ExpressionFactory FACTORY = ExpressionFactory.newInstance();

	private final String _raw;
	private final Class<?> _expected;

	public ExValue(String raw, Class<?> expected) {
		_raw = raw;
		_expected = expected;
	}

	public String getRawValue() {
		return _raw;
	}

	public Object getValue(Component comp) {
		return evaluate(_raw, _expected, name -> variable(name, comp, comp != null ? comp.getPage() : null));
	}

	public Object getValue(Page page) {
		return evaluate(_raw, _expected, name -> variable(name, null, page));
	}

	public String toString() {
		return _raw;
	}

	/** Variables of page elements: self, page, arg, then attributes of the component, its ancestors, page and desktop. */
	private static Object variable(String name, Component comp, Page page) {
		switch (name) {
		case "self":
			return comp;
		case "page":
			return page;
		case "arg":
			return Executions.getCurrent() != null ? Executions.getCurrent().getArg() : null;
		default:
			if (comp != null)
				return comp.getAttribute(name, true);
			if (page != null)
				return page.getAttribute(name, true);
			Map<?, ?> arg = Executions.getCurrent() != null ? Executions.getCurrent().getArg() : null;
			return arg != null ? arg.get(name) : null;
		}
	}

	/** Evaluates a text that may hold {@code ${...}}; a text without any is coerced to the expected class. */
	public static Object evaluate(String raw, Class<?> expected, VariableResolver resolver) {
		if (raw == null || !raw.contains("${"))
			return expected == null || expected == Object.class ? raw : Classes.coerce(expected, raw);
		ELContext ctx = newELContext(resolver);
		return FACTORY.createValueExpression(ctx, raw, expected == null ? Object.class : expected).getValue(ctx);
	}

	/** A context of Tomcat's EL whose top-level names are resolved by resolver. */
	public static StandardELContext newELContext(VariableResolver resolver) {
		StandardELContext ctx = new StandardELContext(FACTORY);
		ctx.addELResolver(new ELResolver() {
			public Object getValue(ELContext context, Object base, Object property) {
				if (base != null || !(property instanceof String))
					return null;
				Object val = resolver.resolveVariable((String) property);
				if (val != null)
					context.setPropertyResolved(base, property);
				return val;
			}

			public Class<?> getType(ELContext context, Object base, Object property) {
				return null;
			}

			public void setValue(ELContext context, Object base, Object property, Object value) {
			}

			public boolean isReadOnly(ELContext context, Object base, Object property) {
				return true;
			}

			public Class<?> getCommonPropertyType(ELContext context, Object base) {
				return base == null ? String.class : null;
			}
		});
		return ctx;
	}
}
