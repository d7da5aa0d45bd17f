/* Stand-in for the host framework's VolatilePage: a plain replacement written from its callers. */
package org.zkoss.zk.ui.impl;

import org.zkoss.zk.ui.metainfo.PageDefinition;

/** A temporary page, e.g. to create the components of an included page before they are sent to the client. */
public class VolatilePage extends PageImpl {
	public VolatilePage(PageDefinition def) {
		super(def);
	}
}
