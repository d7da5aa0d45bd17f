/* Stand-in for the host framework's ComponentInfo: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

/** A component of a parsed page. */
public class ComponentInfo extends ElementInfo {
	private String _apply, _forward, _replaceableText;

	public ComponentInfo(ComponentDefinition def) {
		super(def);
	}

	/** Its {@code apply}: composer class names (comma separated) or an expression, or null. */
	public String getApply() {
		return _apply;
	}

	public void setApply(String apply) {
		_apply = apply;
	}

	/** Its {@code forward}, e.g. {@code onClick=target.onDoIt}, or null. */
	public String getForward() {
		return _forward;
	}

	public void setForward(String forward) {
		_forward = forward;
	}

	/** The text this element stands for (text written beside components in a template), or null. */
	public String getReplaceableText() {
		return _replaceableText;
	}

	public void setReplaceableText(String text) {
		_replaceableText = text;
	}
}
