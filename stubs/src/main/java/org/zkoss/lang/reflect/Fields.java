/* Stand-in for the host framework's Fields: a plain replacement written from its callers. */
package org.zkoss.lang.reflect;

import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.zkoss.lang.Classes;
import org.zkoss.lang.SystemException;

/** Reads and writes bean properties through their public getters and setters. */
public class Fields {
	/** Calls the public getter of the property name. */
	public static Object get(Object obj, String name) throws NoSuchMethodException {
		AccessibleObject ao = Classes.getAccessibleObject(obj.getClass(), name, new Class<?>[0], 0);
		if (!(ao instanceof Method))
			throw new NoSuchMethodException(obj.getClass().getName() + ": no getter of " + name);
		return invoke((Method) ao, obj, new Object[0]);
	}

	/**
	 * Calls the setter of the property name: the one-parameter setter whose parameter type fits
	 * val best. If autoCoerce, val is coerced to the parameter type first.
	 */
	public static void set(Object obj, String name, Object val, boolean autoCoerce) throws NoSuchMethodException {
		String setter = "set" + (name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1));
		Method best = null, first = null;
		for (Method m : obj.getClass().getMethods()) {
			if (!m.getName().equals(setter) || m.getParameterCount() != 1)
				continue;
			if (first == null)
				first = m;
			Class<?> type = m.getParameterTypes()[0];
			boolean fits = val == null ? !type.isPrimitive() : MethodType.methodType(type).wrap().returnType().isInstance(val);
			if (fits && (best == null || best.getParameterTypes()[0].isAssignableFrom(type)))
				best = m;
		}
		if (best == null)
			best = first;
		if (best == null)
			throw new NoSuchMethodException(obj.getClass().getName() + ": no setter of " + name);
		if (autoCoerce)
			val = Classes.coerce(best.getParameterTypes()[0], val);
		invoke(best, obj, new Object[] {val});
	}

	private static Object invoke(Method m, Object obj, Object[] args) {
		m.trySetAccessible(); // a public method of a non-public class
		try {
			return m.invoke(obj, args);
		} catch (Exception e) {
			throw SystemException.Aide.wrap(e);
		}
	}
}
