/* Stand-in for the host framework's PagingListener: a plain replacement written from its callers. */
package org.zkoss.zul.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

/** Listens to the paging events of a pageable model (and of paging components). */
public interface PagingListener extends EventListener<Event> {
}
