/* Stand-in for the host framework's ShadowElement: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

/** An element that is not rendered itself but shapes its host's children (e.g. apply, forEach). */
public interface ShadowElement {
	/** The component it is a shadow root of, or null for a nested shadow element. */
	Component getShadowHost();
}
