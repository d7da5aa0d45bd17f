/* Stand-in for the host framework's AttributesInfo: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.util.LinkedHashMap;
import java.util.Map;

/** The {@code <custom-attributes>} of a component: attributes set on it when it is created. */
public class AttributesInfo extends NodeInfo {
	private final Map<String, String> _attrs = new LinkedHashMap<>();

	public Map<String, String> getAttrs() {
		return _attrs;
	}
}
