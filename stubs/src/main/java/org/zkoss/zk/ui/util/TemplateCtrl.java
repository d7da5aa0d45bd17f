/* Stand-in for the host framework's TemplateCtrl: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.metainfo.NodeInfo;

public interface TemplateCtrl {
	/** The page element the template was declared by. */
	NodeInfo getMeta();
}
