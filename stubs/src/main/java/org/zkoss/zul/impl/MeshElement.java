/* Stand-in for the host framework's MeshElement: a plain replacement written from its callers. */
package org.zkoss.zul.impl;

import org.zkoss.zk.ui.metainfo.ComponentDefinition;
import org.zkoss.zul.Paging;
import org.zkoss.zul.ext.Paginal;

/**
 * The base of listbox, grid and tree. In the "paging" mold it appends an internal {@link Paging} child, which
 * becomes its paginal.
 */
public class MeshElement extends XulElement {
	private Paging _paging;
	private Paginal _paginal;
	private int _pageSize = 20; // for the internal paging, until it is created

	public void setMold(String mold) {
		super.setMold(mold);
		if ("paging".equals(getMold()) && _paging == null) {
			_paging = (Paging) ComponentDefinition.lookup("paging").newInstance(getPage(), null);
			_paging.setPageSize(_pageSize);
			appendChild(_paging);
			_paginal = _paging;
		}
	}

	/** The paging controller in use, or null. */
	public Paginal getPaginal() {
		return _paginal;
	}

	/** Uses another paging controller; null stops using one (the internal paging child stays). */
	public void setPaginal(Paginal paginal) {
		_paginal = paginal;
	}

	/** The page size of the internal paging. */
	public int getPageSize() {
		return _paging != null ? _paging.getPageSize() : _pageSize;
	}

	public void setPageSize(int size) {
		if (_paging != null)
			_paging.setPageSize(size);
		else
			_pageSize = size;
	}

	/** The internal paging child (of the "paging" mold), or null. */
	protected Paging getPagingChild() {
		return _paging;
	}
}
