/* Stand-in for the host framework's Condition: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;

/** Whether a page element takes effect (its {@code if} and {@code unless}). */
public interface Condition {
	boolean isEffective(Component comp);

	boolean isEffective(Page page);
}
