/* Stand-in for the host framework's BindContextUtil: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Binder;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

public class BindContextUtil {
	public static BindContext newBindContext(Binder binder, Object binding, boolean save, String command,
			Component comp, Event evt) {
		return new BindContextImpl(binder, binding, save, command, comp, evt);
	}
}
