/* Stand-in for the host framework's BindComposer: a plain replacement written from its callers. */
package org.zkoss.bind;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.util.Composer;

/**
 * The composer of server-side data binding. The product only tells it apart from its own composer (components
 * under it get no client bindings); the stand-in does no server-side binding, so it does nothing.
 */
public class BindComposer<T extends Component> implements Composer<T> {
	public void doAfterCompose(T comp) throws Exception {
	}
}
