/* Stand-in for the host framework's Tree: a plain replacement written from its callers. */
package org.zkoss.zul;

import org.zkoss.zul.impl.MeshElement;

/** A tree; in the "paging" mold its internal paging is its paginal. */
public class Tree extends MeshElement {
	/** The items rendered at first: a page of the internal paging, else 50. */
	protected int initRodSize() {
		Paging paging = getPagingChild();
		return paging != null ? paging.getPageSize() : 50;
	}
}
