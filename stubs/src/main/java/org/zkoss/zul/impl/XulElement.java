/* Stand-in for the host framework's XulElement: a plain replacement written from its callers. */
package org.zkoss.zul.impl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.ext.DynamicPropertied;
import org.zkoss.zk.ui.sys.ContentRenderer;

/**
 * The base of the page elements: a component that keeps the properties it has no setter for (e.g. a
 * window's title or a button's label) and renders them after its own.
 */
public class XulElement extends AbstractComponent implements DynamicPropertied {
	private final LinkedHashMap<String, Object> _dynProps = new LinkedHashMap<>();

	public Map<String, Object> getDynamicProperties() {
		return _dynProps;
	}

	public void setDynamicProperty(String name, Object value) {
		_dynProps.put(name, value);
	}

	public void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		for (Map.Entry<String, Object> me : _dynProps.entrySet())
			renderer.render(me.getKey(), me.getValue());
	}
}
