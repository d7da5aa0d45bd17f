/* Stand-in for the host framework's JsContentRenderer: a plain replacement written from its callers. */
package org.zkoss.zk.ui.sys;

import org.zkoss.json.JSONValue;

/** Renders properties as the entries of a JavaScript object literal: {@code name:value,name:value}. */
public class JsContentRenderer implements ContentRenderer {
	private final StringBuffer _buf = new StringBuffer(128);

	public StringBuffer getBuffer() {
		return _buf;
	}

	public void render(String name, Object value) {
		if (_buf.length() > 0)
			_buf.append(',');
		_buf.append(name).append(':').append(JSONValue.toJSONString(value));
	}

	public void render(String name, String value) {
		render(name, (Object) value);
	}

	public void render(String name, boolean value) {
		render(name, (Object) value);
	}

	public void render(String name, int value) {
		render(name, (Object) value);
	}
}
