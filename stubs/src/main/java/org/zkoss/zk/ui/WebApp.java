/* Stand-in for the host framework's WebApp: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

import java.net.URL;

/** The web application: where pages are read from, and its application-wide attributes. */
public interface WebApp {
	/** The resource at that path of the web app's root, or null. */
	URL getResource(String path);

	Object getAttribute(String name);

	Object setAttribute(String name, Object value);
}
