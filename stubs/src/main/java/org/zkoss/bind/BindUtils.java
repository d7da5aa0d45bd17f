/* Stand-in for the host framework's BindUtils: a plain replacement written from its callers. */
package org.zkoss.bind;

import java.util.Map;

import javassist.util.proxy.ProxyFactory;

import org.zkoss.bind.impl.BinderImpl;
import org.zkoss.bind.impl.GlobalCommandEvent;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventQueues;

public class BindUtils {
	/** The class of a view model; for a proxy of one (e.g. of an auto-notifying view model), the proxied class. */
	public static Class<?> getViewModelClass(Object viewModel) {
		if (viewModel == null)
			return null;
		Class<?> cls = viewModel.getClass();
		while (ProxyFactory.isProxyClass(cls))
			cls = cls.getSuperclass();
		return cls;
	}

	/**
	 * Runs the {@code @GlobalCommand} methods of that name of the binders on the queue (null name and scope: the
	 * binders' default queue). Outside an execution there is no desktop, so nothing to tell.
	 */
	public static void postGlobalCommand(String queueName, String queueScope, String cmd, Map<String, Object> args) {
		publish(queueName, queueScope, new GlobalCommandEvent(cmd, args));
	}

	/** Tells the binders on the queue (null name and scope: the default one) that the bean's property has changed. */
	public static void postNotifyChange(String queueName, String queueScope, Object bean, String prop) {
		publish(queueName, queueScope, new PropertyChangeEvent(null, bean, prop));
	}

	private static void publish(String queueName, String queueScope, Event event) {
		if (Executions.getCurrent() == null)
			return;
		EventQueues.lookup(queueName != null ? queueName : BinderImpl.DEFAULT_QUEUE_NAME,
				queueScope != null ? queueScope : BinderImpl.DEFAULT_QUEUE_SCOPE, true).publish(event);
	}
}
