/* Stand-in for the host framework's ValueReference: a plain replacement written from its callers. */
package org.zkoss.xel;

import java.io.Serializable;

/** The last step of an expression such as {@code vm.person.name}: its base (the person) and property ("name"). */
public class ValueReference implements Serializable {
	private final Object _base;
	private final Object _property;

	public ValueReference(Object base, Object property) {
		_base = base;
		_property = property;
	}

	public Object getBase() {
		return _base;
	}

	public Object getProperty() {
		return _property;
	}
}
