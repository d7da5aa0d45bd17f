/* Stand-in for the host framework's Event: a plain replacement written from its callers. */
package org.zkoss.zk.ui.event;

import java.io.Serializable;

import org.zkoss.zk.ui.Component;

/** An event sent to a component's (or a page's, or an event queue's) listeners. */
public class Event implements Serializable {
	private final String _name;
	private final Component _target;
	private final Object _data;

	public Event(String name) {
		this(name, null, null);
	}

	public Event(String name, Component target) {
		this(name, target, null);
	}

	public Event(String name, Component target, Object data) {
		_name = name;
		_target = target;
		_data = data;
	}

	public String getName() {
		return _name;
	}

	public Component getTarget() {
		return _target;
	}

	public Object getData() {
		return _data;
	}

	public String toString() {
		return "[Event " + _name + " " + _target + "]";
	}
}
