/* Stand-in for the host framework's ExecutionCtrl: a plain replacement written from its callers. */
package org.zkoss.zk.ui.sys;

import java.util.List;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;

/** The host's side of an execution: its page, the responses it collects and the events posted in it. */
public interface ExecutionCtrl {
	Page getCurrentPage();

	void setCurrentPage(Page page);

	/** Adds a response; a later response with the same (non-null) key replaces the earlier one. */
	void addResponse(String key, AuResponse response);

	List<AuResponse> getResponses();

	void postEvent(Event event);

	/** The next posted event, or null. */
	Event nextEvent();
}
