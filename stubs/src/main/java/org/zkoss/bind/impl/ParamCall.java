/* Stand-in for the host framework's ParamCall: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Binder;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.lang.Classes;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;

/**
 * Calls a view-model method with its parameters resolved: a {@code @BindingParam("x")} parameter takes the
 * argument x (a parsed expression is evaluated against the binder's view; simple values are coerced to the
 * parameter's type), an Event parameter takes the event (or an argument of that event type); any other
 * parameter is null (or a primitive's zero).
 */
public class ParamCall {
	private final Binder _binder;
	private final String _command;
	private final Map<String, Object> _args;
	private final Event _event;

	public ParamCall(Binder binder, String command, Map<String, Object> args, Event evt) {
		_binder = binder;
		_command = command;
		_args = args;
		_event = evt;
	}

	/** Calls the method on base; the method's own exception is rethrown (wrapped when checked). */
	public Object call(Object base, Method method) {
		Class<?>[] types = method.getParameterTypes();
		Annotation[][] annots = method.getParameterAnnotations();
		Object[] params = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			params[i] = resolveParam(types[i], annots[i]);
		method.trySetAccessible(); // a public method of a non-public class
		try {
			return method.invoke(base, params);
		} catch (InvocationTargetException e) {
			throw UiException.Aide.wrap(e.getCause() != null ? e.getCause() : e);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new UiException("Cannot call " + method + ": " + e.getMessage(), e);
		}
	}

	private Object resolveParam(Class<?> type, Annotation[] annots) {
		for (Annotation annot : annots)
			if (annot instanceof BindingParam)
				return coerce(type, evaluate(_args != null ? _args.get(((BindingParam) annot).value()) : null));
		if (Event.class.isAssignableFrom(type)) {
			if (type.isInstance(_event))
				return _event;
			if (_args != null)
				for (Object val : _args.values())
					if (type.isInstance(val))
						return val;
		}
		return coerce(type, null);
	}

	private Object evaluate(Object val) {
		if (val instanceof ExpressionX) {
			BindContext ctx = BindContextUtil.newBindContext(_binder, null, false, _command, _binder.getView(), _event);
			return _binder.getEvaluatorX().getValue(ctx, _binder.getView(), (ExpressionX) val);
		}
		if (val instanceof List && !((List<?>) val).isEmpty() && ((List<?>) val).get(0) instanceof ExpressionX) {
			List<Object> vals = new ArrayList<>();
			for (Object v : (List<?>) val)
				vals.add(evaluate(v));
			return vals;
		}
		return val;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object coerce(Class<?> type, Object val) {
		if (val == null)
			return type.isPrimitive() ? Classes.coerce(type, null) : null;
		if (type.isInstance(val))
			return val;
		if (type.isEnum() && val instanceof String)
			return Enum.valueOf((Class<? extends Enum>) type, (String) val);
		if (type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
				|| type == Boolean.class || type == Character.class) {
			try {
				return Classes.coerce(type, val);
			} catch (ClassCastException | NumberFormatException e) {
				return val; // the call reports the mismatch
			}
		}
		return val;
	}
}
