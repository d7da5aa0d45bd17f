/* Stand-in for the host framework's ReflectionUtil: a plain replacement written from its callers. */
package org.zkoss.zel.impl.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtil {
	/** The public one-argument setters of the property (e.g. setName for name); an empty array when there is none. */
	public static Method[] getSetter(Class<?> cls, String prop) {
		List<Method> setters = new ArrayList<>();
		if (prop != null && !prop.isEmpty()) {
			String name = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
			for (Method m : cls.getMethods())
				if (m.getName().equals(name) && m.getParameterCount() == 1 && !m.isBridge())
					setters.add(m);
		}
		return setters.toArray(new Method[0]);
	}
}
