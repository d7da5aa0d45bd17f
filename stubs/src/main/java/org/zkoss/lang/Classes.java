/* Stand-in for the host framework's Classes: a plain replacement written from its callers. */
package org.zkoss.lang;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Date;

import org.zkoss.util.Locales;
import org.zkoss.util.TimeZones;

public class Classes {
	/** Loads a class with the current thread's context class loader. */
	public static Class<?> forNameByThread(String clsName) throws ClassNotFoundException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = Classes.class.getClassLoader();
		return Class.forName(clsName, true, cl);
	}

	/** Loads a class by the thread's class loader and calls its public constructor taking argTypes. */
	public static Object newInstanceByThread(String clsName, Class<?>[] argTypes, Object[] args)
			throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		return forNameByThread(clsName).getConstructor(argTypes).newInstance(args);
	}

	/**
	 * Returns the public getter (getName() or isName()) of the property name, else the public
	 * field name. The arguments argTypes and flags are not used: the product asks only for getters.
	 */
	public static AccessibleObject getAccessibleObject(Class<?> cls, String name, Class<?>[] argTypes, int flags)
			throws NoSuchMethodException {
		String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] {"get", "is"}) {
			try {
				Method m = cls.getMethod(prefix + cap);
				if (m.getReturnType() != void.class)
					return m;
			} catch (NoSuchMethodException ignored) {
				// try the next form
			}
		}
		try {
			return cls.getField(name);
		} catch (NoSuchFieldException e) {
			throw new NoSuchMethodException(cls.getName() + "." + name);
		}
	}

	/**
	 * Converts val to cls: to String (dates formatted for the current locale, other values by
	 * toString), and to primitive or wrapper numbers, booleans and chars from a String or a Number.
	 *
	 * @throws ClassCastException if val cannot be converted
	 */
	public static Object coerce(Class<?> cls, Object val) {
		if (cls == String.class)
			return toText(val);
		if (val == null)
			return cls.isPrimitive() ? defaultOf(cls) : null;
		if (cls.isInstance(val))
			return val;
		Class<?> box = cls.isPrimitive() ? wrapperOf(cls) : cls;
		if (box.isInstance(val))
			return val;
		if (val instanceof String) {
			String s = ((String) val).trim();
			if (s.isEmpty())
				return cls.isPrimitive() ? defaultOf(cls) : null;
			if (box == Boolean.class)
				return Boolean.valueOf(s);
			if (box == Character.class)
				return s.charAt(0);
			if (box == Double.class)
				return Double.valueOf(s);
			if (box == Float.class)
				return Float.valueOf(s);
			if (Number.class.isAssignableFrom(box))
				return toNumber(box, new BigDecimal(s));
		} else if (val instanceof Number) {
			Number n = (Number) val;
			if (box == Boolean.class)
				return n.doubleValue() != 0;
			if (box == Character.class)
				return (char) n.intValue();
			if (Number.class.isAssignableFrom(box))
				return toNumber(box, n);
		}
		throw new ClassCastException("Unable to coerce " + val.getClass().getName() + " to " + cls.getName());
	}

	private static String toText(Object val) {
		if (val == null)
			return null;
		if (val instanceof Date) {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locales.getCurrent());
			df.setTimeZone(TimeZones.getCurrent());
			return df.format((Date) val);
		}
		return val.toString(); // numbers, java.time values and the rest
	}

	private static Object toNumber(Class<?> box, Number n) {
		if (box == Integer.class)
			return n.intValue();
		if (box == Long.class)
			return n.longValue();
		if (box == Double.class)
			return n.doubleValue();
		if (box == Float.class)
			return n.floatValue();
		if (box == Short.class)
			return n.shortValue();
		if (box == Byte.class)
			return n.byteValue();
		if (box == BigDecimal.class)
			return n instanceof BigInteger ? new BigDecimal((BigInteger) n) : new BigDecimal(n.toString());
		if (box == BigInteger.class)
			return n instanceof BigDecimal ? ((BigDecimal) n).toBigInteger() : new BigDecimal(n.toString()).toBigInteger();
		throw new ClassCastException("Unable to coerce " + n.getClass().getName() + " to " + box.getName());
	}

	private static Class<?> wrapperOf(Class<?> cls) {
		if (cls == int.class) return Integer.class;
		if (cls == long.class) return Long.class;
		if (cls == double.class) return Double.class;
		if (cls == float.class) return Float.class;
		if (cls == boolean.class) return Boolean.class;
		if (cls == char.class) return Character.class;
		if (cls == short.class) return Short.class;
		if (cls == byte.class) return Byte.class;
		return Void.class;
	}

	private static Object defaultOf(Class<?> cls) {
		if (cls == boolean.class) return false;
		if (cls == char.class) return '\0';
		if (cls == void.class) return null;
		return toNumber(wrapperOf(cls), 0);
	}
}
