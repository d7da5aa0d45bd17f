/* Stand-in for the host framework's ProxyHelperEx: a plain replacement written from its callers. */
package org.zkoss.zkmax.bind.proxy;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.zkoss.bind.BindUtils;
import org.zkoss.bind.annotation.NotifyChangeDisabled;
import org.zkoss.zk.ui.UiException;

public class ProxyHelperEx {
	/**
	 * An auto-notifying proxy of a view model: a javassist subclass of its class (which needs a no-argument
	 * constructor) holding a copy of its fields. A setter call on it (also one the view model makes on itself)
	 * runs the setter, then posts the change of that property of the proxy ({@code BindUtils.postNotifyChange}),
	 * unless the setter is {@code @NotifyChangeDisabled}. A proxy is returned as is.
	 */
	public static Object createViewModelProxy(Object vm) {
		if (vm == null || ProxyFactory.isProxyClass(vm.getClass()))
			return vm;
		ProxyFactory factory = new ProxyFactory();
		factory.setSuperclass(vm.getClass());
		factory.setFilter(m -> !"finalize".equals(m.getName()));
		factory.setUseWriteReplace(false);
		try {
			Object proxy = factory.create(new Class<?>[0], new Object[0], new AutoNotifyHandler());
			for (Class<?> c = vm.getClass(); c != null && c != Object.class; c = c.getSuperclass())
				for (Field field : c.getDeclaredFields())
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(proxy, field.get(vm));
					}
			return proxy;
		} catch (Exception e) {
			throw UiException.Aide.wrap(e, "Cannot create an auto-notifying proxy of " + vm.getClass().getName());
		}
	}

	private static class AutoNotifyHandler implements MethodHandler, Serializable {
		public Object invoke(Object self, Method m, Method proceed, Object[] args) throws Throwable {
			Object result;
			try {
				result = proceed.invoke(self, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
			String name = m.getName();
			if (args.length == 1 && name.startsWith("set") && name.length() > 3
					&& m.getAnnotation(NotifyChangeDisabled.class) == null)
				BindUtils.postNotifyChange(null, null, self,
						Character.toLowerCase(name.charAt(3)) + name.substring(4));
			return result;
		}
	}
}
