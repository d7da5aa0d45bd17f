/* Stand-in for the host framework's HtmlShadowElement: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

import java.util.List;

/**
 * A shadow element of a host component. The stand-in renders a shadow element's content on the client (as its
 * template), so it inserts no children into its host: its content goes between the host children that stand
 * before and after it in the page.
 */
public class HtmlShadowElement extends AbstractComponent implements ShadowElement {
	private Component _host;
	/** The host child just before this element when it was made, null when it came first. */
	private Component _previous;

	public Component getShadowHost() {
		return _host;
	}

	/** Makes this a shadow root of host, after the host's children made so far. */
	public void setShadowHost(Component host) {
		_host = host;
		List<Component> kids = host.getChildren();
		_previous = kids.isEmpty() ? null : kids.get(kids.size() - 1);
		((org.zkoss.zk.ui.sys.ComponentCtrl) host).addShadowRoot(this);
	}

	/** The host child just before this element's content, or null. */
	public Component getPreviousInsertion() {
		return _previous;
	}

	/** The host child just after this element's content, or null. */
	public Component getNextInsertion() {
		List<Component> kids = _host.getChildren();
		int index = _previous == null ? 0 : kids.indexOf(_previous) + 1;
		return index < kids.size() ? kids.get(index) : null;
	}
}
