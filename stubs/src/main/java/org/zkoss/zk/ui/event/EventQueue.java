/* Stand-in for the host framework's EventQueue: a plain replacement written from its callers. */
package org.zkoss.zk.ui.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A queue that hands each published event to its subscribers, in the order they subscribed. */
public class EventQueue<T extends Event> implements Serializable {
	private final List<EventListener<T>> _listeners = new ArrayList<>();

	public void publish(T event) {
		for (EventListener<T> listener : new ArrayList<>(_listeners)) {
			try {
				listener.onEvent(event);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new org.zkoss.zk.ui.UiException(e);
			}
		}
	}

	public void subscribe(EventListener<T> listener) {
		_listeners.add(listener);
	}

	public boolean unsubscribe(EventListener<T> listener) {
		return _listeners.remove(listener);
	}
}
