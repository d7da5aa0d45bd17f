/* Stand-in for the host framework's Listbox: a plain replacement written from its callers. */
package org.zkoss.zul;

import org.zkoss.zul.impl.MeshElement;

/** A listbox; its rows are rendered on demand (a page at a time) in the "paging" mold. */
public class Listbox extends MeshElement {
	/** Whether rows are rendered on demand: in the "paging" mold. */
	protected boolean evalRod() {
		return "paging".equals(getMold());
	}

	/** The rows rendered at first: a page of the internal paging, else 50. */
	protected int initRodSize() {
		Paging paging = getPagingChild();
		return paging != null ? paging.getPageSize() : 50;
	}
}
