/* Stand-in for the host framework's ConventionWires: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;

public class ConventionWires {
	/** Stores the controller in the component, as {@code $composer} and as {@code <id>$composer}. */
	public static void wireController(Component comp, Object controller) {
		comp.setAttribute("$composer", controller);
		if (!comp.getId().isEmpty())
			comp.setAttribute(comp.getId() + "$composer", controller);
	}
}
