/* Stand-in for the host framework's BindELContext: a plain replacement written from its callers. */
package org.zkoss.bind.xel.zel;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import jakarta.el.ELContext;
import jakarta.el.ELResolver;
import jakarta.el.ExpressionFactory;
import jakarta.el.FunctionMapper;
import jakarta.el.StandardELContext;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Property;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.annotation.SmartNotifyChange;
import org.zkoss.bind.impl.PropertyImpl;
import org.zkoss.bind.init.ViewModelAnnotationResolvers;
import org.zkoss.lang.reflect.Fields;
import org.zkoss.xel.VariableResolver;
import org.zkoss.xel.XelContext;
import org.zkoss.zk.ui.Component;

/**
 * The ELContext (of Tomcat's EL) that binding expressions are evaluated in: a top-level name is resolved by the
 * XelContext's resolver (a component's variables); a name nobody knows is null. Properties, maps, lists and
 * arrays are Tomcat's standard resolvers.
 */
public class BindELContext extends StandardELContext {
	static final ExpressionFactory FACTORY = ExpressionFactory.newInstance();
	private static final String MODEL = "$MODEL$";

	private final XelContext _xelc;

	public BindELContext(XelContext xelc) {
		super(FACTORY);
		_xelc = xelc;
		addELResolver(new NameResolver(xelc.getVariableResolver()));
	}

	@Override
	public FunctionMapper getFunctionMapper() {
		FunctionMapper mapper = _xelc.getFunctionMapper();
		return mapper != null ? mapper : super.getFunctionMapper();
	}

	/** The attribute name under which a component's model is recorded. */
	public static String getModelName(Component comp) {
		return MODEL;
	}

	public static void addModel(Component comp, Object model) {
		comp.setAttribute(getModelName(comp), model);
	}

	public static void removeModel(Component comp) {
		comp.removeAttribute(getModelName(comp));
	}

	/**
	 * The properties that the method's {@code @NotifyChange} and {@code @SmartNotifyChange} name, as properties of
	 * base ("." is base itself, "*" all of base; "a.b" is b of base.a). A method with neither gives an empty set.
	 */
	public static Set<Property> getNotifys(Method m, Object base, String prop, Object value, BindContext ctx) {
		Set<Property> notifys = new LinkedHashSet<>();
		NotifyChange nc = ViewModelAnnotationResolvers.getAnnotation(m, NotifyChange.class);
		if (nc != null)
			for (String name : nc.value())
				notifys.add(prepareProperty(base, name.trim(), null, ctx));
		SmartNotifyChange snc = ViewModelAnnotationResolvers.getAnnotation(m, SmartNotifyChange.class);
		if (snc != null)
			for (String name : snc.value())
				notifys.add(prepareProperty(base, name.trim(), null, ctx));
		return notifys;
	}

	/**
	 * The property prop of base; a dotted path "a.b.c" gives property c of base.a.b (read by getters), unless a
	 * step of it cannot be read.
	 */
	public static Property prepareProperty(Object base, String prop, Object value, BindContext ctx) {
		int dot = prop.lastIndexOf('.');
		if (dot > 0 && dot < prop.length() - 1 && prop.indexOf('[') < 0) {
			Object bean = base;
			try {
				for (String step : prop.substring(0, dot).split("\\."))
					bean = bean == null ? null : Fields.get(bean, step.trim());
				if (bean != null)
					return new PropertyImpl(bean, prop.substring(dot + 1).trim(), value);
			} catch (NoSuchMethodException | RuntimeException e) {
				// keep the path as a property of base
			}
		}
		return new PropertyImpl(base, prop, value);
	}

	/** Resolves top-level names by a VariableResolver; an unknown name is null. */
	private static class NameResolver extends ELResolver {
		private final VariableResolver _resolver;

		NameResolver(VariableResolver resolver) {
			_resolver = resolver;
		}

		@Override
		public Object getValue(ELContext context, Object base, Object property) {
			if (base != null || !(property instanceof String))
				return null;
			context.setPropertyResolved(null, property);
			return _resolver != null ? _resolver.resolveVariable((String) property) : null;
		}

		@Override
		public Class<?> getType(ELContext context, Object base, Object property) {
			return null;
		}

		@Override
		public void setValue(ELContext context, Object base, Object property, Object value) {
		}

		@Override
		public boolean isReadOnly(ELContext context, Object base, Object property) {
			if (base == null)
				context.setPropertyResolved(null, property);
			return true;
		}

		@Override
		public Class<?> getCommonPropertyType(ELContext context, Object base) {
			return base == null ? String.class : null;
		}
	}
}
