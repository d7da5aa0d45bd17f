/* Stand-in for the host framework's Paginal: a plain replacement written from its callers. */
package org.zkoss.zul.ext;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

/** A paging controller (the paging component implements it). */
public interface Paginal extends Pageable {
	void setTotalSize(int size);

	boolean addEventListener(String evtnm, EventListener<? extends Event> listener);
}
