/* Stand-in for the host framework's Label: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.io.IOException;

import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/** A label with a text value. */
public class Label extends XulElement {
	private String _value = "";

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value == null ? "" : value;
	}

	public void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		if (!_value.isEmpty())
			renderer.render("value", _value);
	}
}
