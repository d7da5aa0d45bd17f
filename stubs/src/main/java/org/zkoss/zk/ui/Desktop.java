/* Stand-in for the host framework's Desktop: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

/** The pages and components one client shows. */
public interface Desktop {
	WebApp getWebApp();

	Component getComponentByUuidIfAny(String uuid);

	Object getAttribute(String name);

	Object setAttribute(String name, Object value);
}
