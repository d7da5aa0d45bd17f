/* Stand-in for the host framework's HtmlShadowElement: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

/**
 * A shadow element of a host component. The stand-in renders a shadow element's content on the client (as its
 * template), so it inserts no children into its host: it has no previous or next insertion.
 */
public class HtmlShadowElement extends AbstractComponent implements ShadowElement {
	private Component _host;

	public Component getShadowHost() {
		return _host;
	}

	/** Makes this a shadow root of host. */
	public void setShadowHost(Component host) {
		_host = host;
		((org.zkoss.zk.ui.sys.ComponentCtrl) host).addShadowRoot(this);
	}

	/** The host child just before this element's content: none, as it inserts none. */
	public Component getPreviousInsertion() {
		return null;
	}

	/** The host child just after this element's content: none, as it inserts none. */
	public Component getNextInsertion() {
		return null;
	}
}
