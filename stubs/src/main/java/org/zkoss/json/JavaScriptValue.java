/* Stand-in for the host framework's JavaScriptValue: a plain replacement written from its callers. */
package org.zkoss.json;

import java.io.Serializable;

/** Raw JavaScript text, written into JSON as is. */
public class JavaScriptValue implements JSONAware, Serializable {
	private final String _js;

	public JavaScriptValue(String js) {
		_js = js;
	}

	@Override
	public String toJSONString() {
		return _js;
	}

	@Override
	public String toString() {
		return _js;
	}
}
