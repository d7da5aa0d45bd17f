/* Stand-in for the host framework's Execution: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

import java.util.Map;

import org.zkoss.zk.ui.metainfo.PageDefinition;

/** One request being served on a desktop. */
public interface Execution {
	Desktop getDesktop();

	Object getAttribute(String name);

	Object setAttribute(String name, Object value);

	Object removeAttribute(String name);

	/** The arguments of the components being created (an empty map when there are none). */
	Map<?, ?> getArg();

	void pushArg(Map<?, ?> arg);

	void popArg();

	/** Creates the components of the page at that path of the web app, under parent or as roots of page. */
	Component[] createComponents(String uri, Page page, Component parent, Map<?, ?> arg);

	/** Rewrites a {@code ~./} resource path to the path the web app serves it from. */
	String encodeURL(String uri);

	PageDefinition getPageDefinition(String uri);
}
