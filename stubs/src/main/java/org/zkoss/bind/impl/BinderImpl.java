/* Stand-in for the host framework's BinderImpl: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.BindUtils;
import org.zkoss.bind.Binder;
import org.zkoss.bind.Property;
import org.zkoss.bind.PropertyChangeEvent;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.GlobalCommand;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.lang.Library;
import org.zkoss.util.CacheMap;
import org.zkoss.util.EmptyCacheMap;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;
import org.zkoss.zk.ui.event.SerializableEventListener;
import org.zkoss.zk.ui.util.ComponentActivationListener;

/**
 * The base binder. It does no server-side binding of component properties; it inits the view model
 * ({@code @Init}), runs its {@code @Command} methods (parameters by {@code @BindingParam}) and, for the global
 * commands published on its event queue, its {@code @GlobalCommand} methods, and turns {@code @NotifyChange} and
 * {@link #notifyChange} into {@link PropertyChangeEvent}s on that queue. Subclasses act on those events in
 * {@link #onPropertyChange}. Stored in its view, it leaves the queue when the view is passivated and joins it
 * again when the view is activated.
 */
public class BinderImpl implements Binder, ComponentActivationListener, Serializable {
	/** Whether the methods found by annotation are looked up again every time (library property {@code org.zkoss.bind.BinderImpl.disableMethodCache}). */
	public static final boolean DISABLE_METHOD_CACHE = Boolean.parseBoolean(
			Library.getProperty("org.zkoss.bind.BinderImpl.disableMethodCache", "false"));
	/** The event queue binders use when none is named. */
	public static final String DEFAULT_QUEUE_NAME = "$BIND_QUEUE$";
	public static final String DEFAULT_QUEUE_SCOPE = EventQueues.DESKTOP;

	private static final Map<Class<?>, List<Method>> _initMethodCache = newCache();
	private static final Map<Class<?>, Map<String, List<Method>>> _commandMethodCache = newCache();
	private static final Map<Class<?>, Map<String, List<Method>>> _globalCommandMethodCache = newCache();

	private final String _queueName;
	private final String _queueScope;
	private Component _view;
	private Object _viewModel;
	private ValidationMessages _validationMessages;
	private BindEvaluatorX _evalx;
	private transient QueueListener _queueListener;

	public BinderImpl(String queueName, String queueScope) {
		_queueName = queueName != null ? queueName : DEFAULT_QUEUE_NAME;
		_queueScope = queueScope != null ? queueScope : DEFAULT_QUEUE_SCOPE;
	}

	private static <V> Map<Class<?>, V> newCache() {
		return DISABLE_METHOD_CACHE ? new EmptyCacheMap<>() : new CacheMap<>(600, 1800000);
	}

	public Component getView() {
		return _view;
	}

	public Object getViewModel() {
		return _viewModel;
	}

	public BindEvaluatorX getEvaluatorX() {
		if (_evalx == null)
			_evalx = BindEvaluatorXUtil.createEvaluator(null);
		return _evalx;
	}

	public String getQueueName() {
		return _queueName;
	}

	public String getQueueScope() {
		return _queueScope;
	}

	public ValidationMessages getValidationMessages() {
		return _validationMessages;
	}

	public void setValidationMessages(ValidationMessages messages) {
		_validationMessages = messages;
	}

	/** Joins the event queue and runs the view model's {@code @Init} methods with the arguments. */
	public void init(Component view, Object viewModel, Map<String, Object> initArgs) {
		_view = view;
		_viewModel = viewModel;
		subscribe();
		new AbstractAnnotatedMethodInvoker<Init>(Init.class, _initMethodCache) {
			@Override
			protected boolean shouldLookupSuperclass(Init annotation) {
				return annotation.superclass();
			}
		}.invokeMethod(this, initArgs);
	}

	/** Runs the {@code @Command} methods of that name, then notifies what their {@code @NotifyChange} names. */
	public void sendCommand(String command, Map<String, Object> args) {
		List<Method> methods = getCommandMethods(command);
		if (methods.isEmpty())
			throw new UiException("Cannot find any method annotated with @Command for the command '" + command
					+ "' in " + _viewModel);
		invokeCommand(methods, command, args, null);
	}

	/** Publishes a {@link PropertyChangeEvent} of the property (or of base itself with "." or "*") on the queue. */
	public void notifyChange(Object base, String prop) {
		EventQueues.lookup(_queueName, _queueScope, true).publish(new PropertyChangeEvent(_view, base, prop));
	}

	/** Calls the methods with the arguments and the event, then fires the properties their {@code @NotifyChange} names. */
	protected void invokeCommand(List<Method> methods, String command, Map<String, Object> args, Event evt) {
		BindContext ctx = BindContextUtil.newBindContext(this, null, false, command, _view, evt);
		Set<Property> changes = new LinkedHashSet<>();
		for (Method m : methods) {
			new ParamCall(this, command, args, evt).call(_viewModel, m);
			changes.addAll(BindELContext.getNotifys(m, _viewModel, null, null, ctx));
		}
		fireNotifyChanges(changes);
	}

	/** Tells each changed property. */
	protected void fireNotifyChanges(Set<Property> changes) {
		for (Property prop : changes)
			notifyChange(prop.getBase(), prop.getProperty());
	}

	/** The view model's {@code @Command} methods named command (by the annotation's names, else the method's). */
	protected List<Method> getCommandMethods(String command) {
		return getMethods(Command.class, _commandMethodCache, command);
	}

	/** The view model's {@code @GlobalCommand} methods named command. */
	protected List<Method> getGlobalCommandMethods(String command) {
		return getMethods(GlobalCommand.class, _globalCommandMethodCache, command);
	}

	private List<Method> getMethods(Class<? extends Annotation> type, Map<Class<?>, Map<String, List<Method>>> cache,
			String command) {
		Class<?> cls = BindUtils.getViewModelClass(_viewModel);
		if (cls == null)
			return new ArrayList<>();
		Map<String, List<Method>> byName;
		synchronized (cache) {
			byName = cache.get(cls);
			if (byName == null) {
				byName = new HashMap<>();
				List<Method> all = new ArrayList<>(List.of(cls.getMethods()));
				all.sort(Comparator.comparing(Method::getName));
				for (Method m : all) {
					Annotation annot = m.getAnnotation(type);
					if (annot == null)
						continue;
					String[] names = annot instanceof Command ? ((Command) annot).value() : ((GlobalCommand) annot).value();
					if (names.length == 0)
						names = new String[] {m.getName()};
					for (String name : names)
						byName.computeIfAbsent(name, k -> new ArrayList<>()).add(m);
				}
				cache.put(cls, byName);
			}
		}
		return byName.getOrDefault(command, new ArrayList<>());
	}

	/** Called for each property change published on the queue; the base binder has no bindings to update. */
	protected void onPropertyChange(PropertyChangeEvent evt) {
	}

	/** Runs the {@code @GlobalCommand} methods of that name, if the view model has any. */
	protected void onGlobalCommand(String command, Map<String, Object> args) {
		List<Method> methods = getGlobalCommandMethods(command);
		if (!methods.isEmpty())
			invokeCommand(methods, command, args, null);
	}

	private void subscribe() {
		if (_queueListener == null) {
			_queueListener = new QueueListener();
			EventQueues.lookup(_queueName, _queueScope, true).subscribe(_queueListener);
		}
	}

	private void unsubscribe() {
		if (_queueListener != null) {
			EventQueue<Event> queue = EventQueues.lookup(_queueName, _queueScope, false);
			if (queue != null)
				queue.unsubscribe(_queueListener);
			_queueListener = null;
		}
	}

	public void willPassivate(Component comp) {
		unsubscribe();
	}

	public void didActivate(Component comp) {
		subscribe();
	}

	private class QueueListener implements SerializableEventListener<Event> {
		public void onEvent(Event event) {
			if (event instanceof PropertyChangeEvent)
				onPropertyChange((PropertyChangeEvent) event);
			else if (event instanceof GlobalCommandEvent)
				onGlobalCommand(((GlobalCommandEvent) event).getCommand(), ((GlobalCommandEvent) event).getArgs());
		}
	}
}
