/* Stand-in for the host framework's Annotation: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** An annotation of a property, e.g. {@code @load(vm.name)}: its name and attributes (value, and key=value pairs). */
public class Annotation implements Serializable {
	private final String _name;
	private final Map<String, String[]> _attrs;
	private final String _location;

	public Annotation(String name, Map<String, String[]> attrs, String location) {
		_name = name;
		_attrs = attrs != null ? attrs : new LinkedHashMap<>();
		_location = location;
	}

	public String getName() {
		return _name;
	}

	public Map<String, String[]> getAttributes() {
		return _attrs;
	}

	/** The attribute's value; several values are joined with commas. */
	public String getAttribute(String name) {
		String[] vals = _attrs.get(name);
		return vals == null ? null : String.join(",", vals);
	}

	public String[] getAttributeValues(String name) {
		return _attrs.get(name);
	}

	/** Where it was declared, e.g. {@code /main.zul, line 3}, or null. */
	public String getLocation() {
		return _location;
	}

	public String toString() {
		return "@" + _name + _attrs.keySet();
	}
}
