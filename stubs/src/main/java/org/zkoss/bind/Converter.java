/* Stand-in for the host framework's Converter: a plain replacement written from its callers. */
package org.zkoss.bind;

import org.zkoss.zk.ui.Component;

/** Converts a bean value to what a component shows (U) and back. */
public interface Converter<U, B, C extends Component> {
	U coerceToUi(B beanProp, C component, BindContext ctx);

	B coerceToBean(U compAttr, C component, BindContext ctx);
}
