/* Stand-in for the host framework's Paging: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.io.IOException;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuRequests;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.impl.UiEngine;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.event.PagingEvent;
import org.zkoss.zul.ext.Paginal;
import org.zkoss.zul.impl.XulElement;

/**
 * A paging controller: page size, total size and active page. A client "onPaging" request (data
 * {@code {"activePage": n}}) turns to page n and becomes a {@link PagingEvent}.
 */
public class Paging extends XulElement implements Paginal, UiEngine.EventFactory {
	private int _pageSize = 20, _totalSize, _activePage;

	public int getPageSize() {
		return _pageSize;
	}

	public void setPageSize(int size) {
		_pageSize = size;
		fitActivePage();
	}

	public int getTotalSize() {
		return _totalSize;
	}

	public void setTotalSize(int size) {
		_totalSize = size;
		fitActivePage();
	}

	public int getActivePage() {
		return _activePage;
	}

	public void setActivePage(int pg) {
		_activePage = pg;
	}

	/** The number of pages (at least one). */
	public int getPageCount() {
		return _pageSize > 0 ? Math.max(1, (_totalSize + _pageSize - 1) / _pageSize) : 1;
	}

	/** Keeps the active page among the pages. */
	private void fitActivePage() {
		if (_activePage >= getPageCount())
			_activePage = getPageCount() - 1;
	}

	public Event newEvent(AuRequest request) {
		if ("onPaging".equals(request.getCommand())) {
			int pg = AuRequests.getInt(request.getData(), "activePage", 0);
			setActivePage(pg);
			return new PagingEvent("onPaging", this, pg);
		}
		return new Event(request.getCommand(), this, request.getData());
	}

	public void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		if (_pageSize != 20)
			renderer.render("pageSize", _pageSize);
		if (_totalSize != 0)
			renderer.render("totalSize", _totalSize);
		if (_activePage != 0)
			renderer.render("activePage", _activePage);
	}
}
