/* Stand-in for the host framework's Text (of the HTML tag components): a plain replacement written from its callers. */
package org.zkoss.zhtml;

import org.zkoss.zk.ui.AbstractComponent;

/** A plain text among the HTML tag components; it is no tag, so not an AbstractTag. */
public class Text extends AbstractComponent {
	private String _value;

	public void setValue(String value) {
		_value = value;
	}
}
