/* Stand-in for the host framework's Composer: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;

/** Applied to a component (its {@code apply} property): called after the component and its children are created. */
public interface Composer<T extends Component> {
	void doAfterCompose(T comp) throws Exception;
}
