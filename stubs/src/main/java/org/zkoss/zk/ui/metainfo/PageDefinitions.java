/* Stand-in for the host framework's PageDefinitions: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.util.function.UnaryOperator;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;

public class PageDefinitions {
	/** Makes a path given in the page at path absolute (relative to that page's folder). */
	public static UnaryOperator<String> getLocator(WebApp wapp, String path) {
		String dir = path.substring(0, path.lastIndexOf('/') + 1);
		return uri -> uri.startsWith("/") || uri.startsWith("~./") || uri.contains("${") ? uri : dir + uri;
	}

	/** Parses the page at that path of the web app. */
	public static PageDefinition getPageDefinition(WebApp wapp, String path) {
		try {
			return new Parser(wapp, getLocator(wapp, path)).parse(wapp.getResource(path), path);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw UiException.Aide.wrap(e);
		}
	}
}
