/* Stand-in for the host framework's AuService: a plain replacement written from its callers. */
package org.zkoss.zk.au;

/** Serves the AU requests sent to a component before the component's own handling. */
public interface AuService {
	/** Returns true if the request is served, so that no event is sent for it. */
	boolean service(AuRequest request, boolean everError);
}
