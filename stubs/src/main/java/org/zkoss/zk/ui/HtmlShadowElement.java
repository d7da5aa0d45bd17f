/* Stand-in for the host framework's HtmlShadowElement: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

/**
 * A shadow element: it belongs to a host component and the host children it creates lie between its
 * previous and next insertion (the host's children just before and just after them).
 */
public class HtmlShadowElement extends AbstractComponent implements ShadowElement {
	private Component _host;
	private Component _first, _last;

	public Component getShadowHost() {
		return _host;
	}

	/** Makes this a shadow root of host. */
	public void setShadowHost(Component host) {
		_host = host;
		((org.zkoss.zk.ui.sys.ComponentCtrl) host).addShadowRoot(this);
	}

	/** Records the first and last host children this element created (both null when none). */
	public void setInsertions(Component first, Component last) {
		_first = first;
		_last = last;
	}

	public Component getPreviousInsertion() {
		return sibling(_first, -1);
	}

	public Component getNextInsertion() {
		return sibling(_last, 1);
	}

	private Component sibling(Component comp, int offset) {
		if (comp == null || _host == null)
			return null;
		java.util.List<Component> kids = _host.getChildren();
		int index = kids.indexOf(comp) + offset;
		return index >= 0 && index < kids.size() ? kids.get(index) : null;
	}
}
