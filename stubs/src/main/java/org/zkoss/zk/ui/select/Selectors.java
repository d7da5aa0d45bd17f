/* Stand-in for the host framework's Selectors: a plain replacement written from its callers. */
package org.zkoss.zk.ui.select;

import java.util.Collections;
import java.util.List;

import org.zkoss.xel.VariableResolver;
import org.zkoss.zk.ui.Component;

/**
 * Wires variables into a controller. The stand-in knows no wiring annotations, so there is nothing to wire: the
 * resolvers are empty and the wiring calls leave the controller as it is.
 */
public class Selectors {
	public static List<VariableResolver> newVariableResolvers(Class<?> cls, Class<?> superUntil) {
		return Collections.emptyList();
	}

	public static void wireVariables(Component comp, Object controller, List<VariableResolver> resolvers) {
	}

	public static void rewireVariablesOnActivate(Component comp, Object controller, List<VariableResolver> resolvers) {
	}
}
