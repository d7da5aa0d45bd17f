/* Stand-in for the host framework's EventQueues: a plain replacement written from its callers. */
package org.zkoss.zk.ui.event;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;

/** Finds event queues by name: desktop-scoped ones live in the desktop, the others in the web app. */
public class EventQueues {
	public static final String DESKTOP = "desktop";
	public static final String APPLICATION = "application";

	@SuppressWarnings("unchecked")
	public static <T extends Event> EventQueue<T> lookup(String name, String scope, boolean autoCreate) {
		Desktop desktop = Executions.getCurrent().getDesktop();
		boolean inDesktop = scope == null || DESKTOP.equals(scope);
		String key = "$EventQueues$";
		Map<String, EventQueue<T>> queues = (Map<String, EventQueue<T>>) (inDesktop ? desktop.getAttribute(key)
				: desktop.getWebApp().getAttribute(key));
		if (queues == null) {
			queues = new HashMap<>();
			if (inDesktop)
				desktop.setAttribute(key, queues);
			else
				desktop.getWebApp().setAttribute(key, queues);
		}
		EventQueue<T> queue = queues.get(name);
		if (queue == null && autoCreate)
			queues.put(name, queue = new EventQueue<>());
		return queue;
	}
}
