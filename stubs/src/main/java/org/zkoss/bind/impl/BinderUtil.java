/* Stand-in for the host framework's BinderUtil: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import org.zkoss.bind.Binder;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.ShadowElement;

public class BinderUtil {
	private static final String BINDER_ID = "$BINDER_ID$";

	/**
	 * The binder of the component: the attribute named by its {@code $BINDER_ID$} attribute; with recurse, the
	 * nearest ancestor's (or shadow host's) when it has none. Null when there is none.
	 */
	public static Binder getBinder(Component comp, boolean recurse) {
		for (Component c = comp; c != null; ) {
			Object name = c.getAttribute(BINDER_ID);
			if (name instanceof String)
				return (Binder) c.getAttribute((String) name);
			if (!recurse)
				break;
			Component parent = c.getParent();
			if (parent == null && c instanceof ShadowElement)
				parent = ((ShadowElement) c).getShadowHost();
			c = parent;
		}
		return null;
	}
}
