/* Stand-in for the host framework's ZkFns: a plain replacement written from its callers. */
package org.zkoss.zk.fn;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.sys.ExecutionCtrl;

public class ZkFns {
	/** Resolves a path relative to the current page's folder; absolute and {@code ~./} paths stay as they are. */
	public static String toAbsoluteURI(String uri, boolean skipInclude) {
		if (uri.startsWith("/") || uri.startsWith("~./"))
			return uri;
		Page page = ((ExecutionCtrl) Executions.getCurrent()).getCurrentPage();
		String path = page != null ? page.getRequestPath() : "/";
		return path.substring(0, path.lastIndexOf('/') + 1) + uri;
	}
}
