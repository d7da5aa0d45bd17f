/* Stand-in for the host framework's Clients: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.sys.ExecutionCtrl;

/** Adds responses to the current execution. */
public class Clients {
	public static void response(AuResponse response) {
		response(null, response);
	}

	/** A later response with the same key, in the same execution, replaces the earlier one. */
	public static void response(String key, AuResponse response) {
		((ExecutionCtrl) Executions.getCurrent()).addResponse(key, response);
	}

	/** Sends a command with its data to the widget of comp. */
	public static void sendClientCommand(Component comp, String command, Object data) {
		response(new AuResponse("clientCommand", comp, new Object[] {command, data}));
	}
}
