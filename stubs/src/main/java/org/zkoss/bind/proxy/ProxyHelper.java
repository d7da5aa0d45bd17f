/* Stand-in for the host framework's ProxyHelper: a plain replacement written from its callers. */
package org.zkoss.bind.proxy;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.zkoss.lang.reflect.Fields;
import org.zkoss.zk.ui.UiException;

public class ProxyHelper {
	/**
	 * A form proxy of origin: a javassist subclass of type (a class with a no-argument constructor) that is also a
	 * {@link FormProxyObject}. Its setters record pending values; its getters give a pending value if one was
	 * set, else the origin's; other methods are the origin's. A form proxy is returned as is.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createFormProxy(T origin, Class<?> type) {
		if (origin == null || origin instanceof FormProxyObject)
			return origin;
		Class<?> cls = type;
		while (ProxyFactory.isProxyClass(cls))
			cls = cls.getSuperclass();
		ProxyFactory factory = new ProxyFactory();
		factory.setSuperclass(cls);
		factory.setInterfaces(new Class<?>[] {FormProxyObject.class});
		factory.setFilter(m -> !"finalize".equals(m.getName()));
		factory.setUseWriteReplace(false);
		try {
			return (T) factory.create(new Class<?>[0], new Object[0], new FormHandler(origin));
		} catch (Exception e) {
			throw UiException.Aide.wrap(e, "Cannot create a form proxy of " + cls.getName());
		}
	}

	/** The property a getter (getX/isX, no parameters) or setter (setX, one parameter) is of, or null. */
	static String propertyOf(Method m, String prefix) {
		String name = m.getName();
		if (!name.startsWith(prefix) || name.length() == prefix.length())
			return null;
		return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
	}

	private static class FormHandler implements MethodHandler, Serializable {
		private final Object _origin;
		private final Map<String, Object> _pending = new LinkedHashMap<>();

		FormHandler(Object origin) {
			_origin = origin;
		}

		public Object invoke(Object self, Method m, Method proceed, Object[] args) throws Throwable {
			if (m.getDeclaringClass() == FormProxyObject.class) {
				switch (m.getName()) {
				case "getOriginObject":
					return _origin;
				case "submitToOrigin":
					for (Map.Entry<String, Object> me : _pending.entrySet())
						Fields.set(_origin, me.getKey(), me.getValue(), false);
					_pending.clear();
					return null;
				case "resetFromOrigin":
					_pending.clear();
					return null;
				default: // isFormDirty
					return isDirty();
				}
			}
			if (args.length == 1 && propertyOf(m, "set") != null) {
				_pending.put(propertyOf(m, "set"), args[0]);
				return null;
			}
			if (args.length == 0 && m.getReturnType() != void.class) {
				String prop = propertyOf(m, "get");
				if (prop == null && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
					prop = propertyOf(m, "is");
				if (prop != null && _pending.containsKey(prop))
					return _pending.get(prop);
			}
			m.trySetAccessible();
			try {
				return m.invoke(_origin, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		private boolean isDirty() {
			for (Map.Entry<String, Object> me : _pending.entrySet()) {
				try {
					if (!Objects.equals(Fields.get(_origin, me.getKey()), me.getValue()))
						return true;
				} catch (NoSuchMethodException e) {
					return true; // a value the origin cannot show
				}
			}
			return false;
		}
	}
}
