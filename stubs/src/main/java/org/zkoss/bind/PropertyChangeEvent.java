/* Stand-in for the host framework's PropertyChangeEvent: a plain replacement written from its callers. */
package org.zkoss.bind;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/** Published on a binder's event queue when a property of a bean has changed. */
public class PropertyChangeEvent extends Event {
	private final Object _base;
	private final String _prop;

	public PropertyChangeEvent(Component comp, Object base, String prop) {
		super("onPropertyChange", comp);
		_base = base;
		_prop = prop;
	}

	public Object getBase() {
		return _base;
	}

	public String getProperty() {
		return _prop;
	}
}
