/* Stand-in for the host framework's Events: a plain replacement written from its callers. */
package org.zkoss.zk.ui.event;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.sys.ExecutionCtrl;

/** Posts events to the current execution; the host delivers them after the request's own processing. */
public class Events {
	public static void postEvent(Event event) {
		((ExecutionCtrl) Executions.getCurrent()).postEvent(event);
	}
}
