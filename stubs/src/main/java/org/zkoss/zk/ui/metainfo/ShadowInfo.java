/* Stand-in for the host framework's ShadowInfo: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

/** A shadow element (e.g. apply, forEach) of a parsed page. */
public class ShadowInfo extends ElementInfo {
	public ShadowInfo(ComponentDefinition def) {
		super(def);
	}
}
