/* Stand-in for the host framework's AbstractAnnotatedMethodInvoker: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.BindUtils;
import org.zkoss.bind.Binder;
import org.zkoss.bind.Property;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.zk.ui.event.Event;

/**
 * Calls the view model's methods annotated with T (e.g. {@code @Init}, {@code @AfterCompose}). The methods are
 * those the view model's class declares, or the nearest superclass that declares any; a superclass's are also
 * called (first) when {@link #shouldLookupSuperclass} says so for the subclass's annotation. They are cached
 * per class in the given map.
 */
public abstract class AbstractAnnotatedMethodInvoker<T extends Annotation> {
	private final Class<T> _annoClass;
	private final Map<Class<?>, List<Method>> _cache;

	public AbstractAnnotatedMethodInvoker(Class<T> annoClass, Map<Class<?>, List<Method>> cache) {
		_annoClass = annoClass;
		_cache = cache;
	}

	/** Whether the superclass's annotated methods are called too. */
	protected abstract boolean shouldLookupSuperclass(T annotation);

	public boolean hasAnnotatedMethod(Binder binder) {
		return !getMethods(BindUtils.getViewModelClass(binder.getViewModel())).isEmpty();
	}

	public void invokeMethod(Binder binder, Map<String, Object> args) {
		invokeMethod(binder, args, null, false);
	}

	/**
	 * Calls the annotated methods with the arguments and the event; with notify, the properties each method's
	 * {@code @NotifyChange} names are gathered ({@link #handleNotifyChange}) and fired once after all
	 * ({@link #fireNotifyChanges}).
	 */
	public void invokeMethod(Binder binder, Map<String, Object> args, Event evt, boolean notify) {
		Object viewModel = binder.getViewModel();
		List<Method> methods = getMethods(BindUtils.getViewModelClass(viewModel));
		if (methods.isEmpty())
			return;
		BindContext ctx = BindContextUtil.newBindContext(binder, null, false, null, binder.getView(), evt);
		Set<Property> changes = new LinkedHashSet<>();
		for (Method m : methods) {
			ParamCall call = new ParamCall(binder, null, args, evt);
			call.call(viewModel, m);
			if (notify)
				handleNotifyChange(binder, ctx, viewModel, m, call, changes);
		}
		if (notify)
			fireNotifyChanges(binder, changes);
	}

	/** Adds the properties the method's {@code @NotifyChange} names to changes. */
	protected void handleNotifyChange(Binder binder, BindContext ctx, Object viewModel, Method m, ParamCall paramCall,
			Set<Property> changes) {
		changes.addAll(BindELContext.getNotifys(m, viewModel, null, null, ctx));
	}

	/** Tells the binder of each changed property. */
	protected void fireNotifyChanges(Binder binder, Set<Property> changes) {
		for (Property prop : changes)
			binder.notifyChange(prop.getBase(), prop.getProperty());
	}

	private List<Method> getMethods(Class<?> cls) {
		if (cls == null)
			return new ArrayList<>();
		synchronized (_cache) {
			List<Method> methods = _cache.get(cls);
			if (methods == null) {
				methods = findMethods(cls);
				_cache.put(cls, methods);
			}
			return methods;
		}
	}

	private List<Method> findMethods(Class<?> cls) {
		List<Method> methods = new ArrayList<>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			List<Method> found = new ArrayList<>();
			boolean lookupSuper = false;
			for (Method m : c.getDeclaredMethods()) {
				T annot = m.isBridge() || m.isSynthetic() ? null : m.getAnnotation(_annoClass);
				if (annot != null) {
					found.add(m);
					lookupSuper |= shouldLookupSuperclass(annot);
				}
			}
			if (!found.isEmpty()) {
				found.sort(Comparator.comparing(Method::getName));
				methods.addAll(0, found); // a superclass's methods run first
				if (!lookupSuper)
					break;
			}
		}
		return methods;
	}
}
