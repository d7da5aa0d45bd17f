/* Stand-in for the host framework's AuInvoke: a plain replacement written from its callers. */
package org.zkoss.zk.au.out;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;

/** Invokes a function of a component's widget on the client: data is the function name, then its arguments. */
public class AuInvoke extends AuResponse {
	public AuInvoke(Component comp, String function, Object... args) {
		super("invoke", comp, prepend(function, args));
	}

	private static Object[] prepend(String function, Object[] args) {
		Object[] data = new Object[args.length + 1];
		data[0] = function;
		System.arraycopy(args, 0, data, 1, args.length);
		return data;
	}
}
