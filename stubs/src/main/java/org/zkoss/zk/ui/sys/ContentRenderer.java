/* Stand-in for the host framework's ContentRenderer: a plain replacement written from its callers. */
package org.zkoss.zk.ui.sys;

/** Renders a widget's properties. */
public interface ContentRenderer {
	void render(String name, Object value);

	void render(String name, String value);

	void render(String name, boolean value);

	void render(String name, int value);
}
