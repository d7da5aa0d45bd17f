/* Stand-in for the host framework's AuResponse: a plain replacement written from its callers. */
package org.zkoss.zk.au;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.json.JSONAware;
import org.zkoss.json.JSONValue;
import org.zkoss.zk.ui.Component;

/** A response sent back to the client: its kind, the component it is for and its data. */
public class AuResponse implements JSONAware {
	private final String _cmd;
	private final Component _depends;
	private final Object[] _data;

	public AuResponse(String cmd, Component depends, Object[] data) {
		_cmd = cmd;
		_depends = depends;
		_data = data;
	}

	public String getCommand() {
		return _cmd;
	}



	/** {@code {"kind": ..., "uuid": ..., "data": [...]}}, as the client would get it. */
	public String toJSONString() {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("kind", _cmd);
		json.put("uuid", _depends != null ? _depends.getUuid() : null);
		json.put("data", _data);
		return JSONValue.toJSONString(json);
	}
}
