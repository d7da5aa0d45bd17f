/* Stand-in for the host framework's PagingEvent: a plain replacement written from its callers. */
package org.zkoss.zul.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.ext.Pageable;

/** Sent when the active page of a paging component (or of a pageable model) changes. */
public class PagingEvent extends Event {
	private final Pageable _pageable;
	private final int _activePage;

	/** The component itself is the {@link Pageable}. */
	public PagingEvent(String name, Component comp, int activePage) {
		this(name, comp, (Pageable) comp, activePage);
	}

	public PagingEvent(String name, Component comp, Pageable pageable, int activePage) {
		super(name, comp);
		_pageable = pageable;
		_activePage = activePage;
	}

	public Pageable getPageable() {
		return _pageable;
	}

	public int getActivePage() {
		return _activePage;
	}
}
