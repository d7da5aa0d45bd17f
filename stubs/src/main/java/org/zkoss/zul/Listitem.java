/* Stand-in for the host framework's Listitem: a plain replacement written from its callers. */
package org.zkoss.zul;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.impl.XulElement;

/** A row of a listbox; in a listbox of the "select" mold it is an option (the "select" widget class). */
public class Listitem extends XulElement {
	public String getWidgetClass() {
		Component parent = getParent();
		if (getDefinition() != null && parent instanceof Listbox && "select".equals(parent.getMold()))
			return getDefinition().getWidgetClass(this, "select");
		return super.getWidgetClass();
	}
}
