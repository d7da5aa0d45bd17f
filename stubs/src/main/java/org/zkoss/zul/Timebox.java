/* Stand-in for the host framework's Timebox: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.io.IOException;
import java.util.Date;

import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/** A timebox whose value is a date (rendered as its time in milliseconds). */
public class Timebox extends XulElement {
	private Date _value;

	public Date getValue() {
		return _value;
	}

	public void setValue(Date value) {
		_value = value;
	}

	public void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		if (_value != null)
			renderer.render("value", _value);
	}
}
