/* Stand-in for the host framework's PropertyImpl: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.io.Serializable;
import java.util.Objects;

import org.zkoss.bind.Property;

/** A property of a bean; two are equal when they name the same property of the same bean (by identity). */
public class PropertyImpl implements Property, Serializable {
	private final Object _base;
	private final String _prop;
	private final Object _value;

	public PropertyImpl(Object base, String prop, Object value) {
		_base = base;
		_prop = prop;
		_value = value;
	}

	public Object getBase() {
		return _base;
	}

	public String getProperty() {
		return _prop;
	}

	public Object getValue() {
		return _value;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof PropertyImpl))
			return false;
		PropertyImpl p = (PropertyImpl) o;
		return _base == p._base && Objects.equals(_prop, p._prop);
	}

	public int hashCode() {
		return System.identityHashCode(_base) * 31 + Objects.hashCode(_prop);
	}

	public String toString() {
		return "[" + _base + "." + _prop + "]";
	}
}
