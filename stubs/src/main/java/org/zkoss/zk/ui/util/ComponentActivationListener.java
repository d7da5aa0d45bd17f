/* Stand-in for the host framework's ComponentActivationListener: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;

/** Told when the component it is stored in (as an attribute) is passivated and activated again. */
public interface ComponentActivationListener {
	void didActivate(Component comp);

	void willPassivate(Component comp);
}
