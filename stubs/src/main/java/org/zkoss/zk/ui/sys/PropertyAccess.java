/* Stand-in for the host framework's PropertyAccess: a plain replacement written from its callers. */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.ui.Component;

/** Reads one property of a component. */
public interface PropertyAccess<T> {
	T getValue(Component comp);
}
