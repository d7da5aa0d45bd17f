/* Stand-in for the host framework's PageableModel: a plain replacement written from its callers. */
package org.zkoss.zul;

import org.zkoss.zul.event.PagingListener;
import org.zkoss.zul.ext.Pageable;

/** A model that keeps its own paging state and tells paging listeners when it changes. */
public interface PageableModel extends Pageable {
	void addPagingEventListener(PagingListener l);

	void removePagingEventListener(PagingListener l);
}
