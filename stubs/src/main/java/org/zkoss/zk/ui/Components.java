/* Stand-in for the host framework's Components: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

import org.zkoss.zk.ui.util.Composer;

public class Components {
	/** The composer applied to (or wired into) the component, or null. */
	public static Composer<?> getComposer(Component comp) {
		Object composer = comp.getAttribute("$composer");
		return composer instanceof Composer ? (Composer<?>) composer : null;
	}

	/** The component of that id among root and its descendants, or null. */
	public static Component findById(Component root, String id) {
		if (id.equals(root.getId()))
			return root;
		for (Component kid : root.getChildren()) {
			Component found = findById(kid, id);
			if (found != null)
				return found;
		}
		return null;
	}
}
