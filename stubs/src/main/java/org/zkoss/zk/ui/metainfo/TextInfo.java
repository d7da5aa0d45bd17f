/* Stand-in for the host framework's TextInfo: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.xel.ExValue;

/** A text of a parsed page (inside native elements). */
public class TextInfo extends NodeInfo {
	private final ExValue _value;

	public TextInfo(String value) {
		_value = new ExValue(value, String.class);
	}

	public String getValue(Component comp) {
		return (String) _value.getValue(comp);
	}
}
