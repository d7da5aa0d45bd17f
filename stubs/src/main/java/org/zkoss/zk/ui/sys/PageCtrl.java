/* Stand-in for the host framework's PageCtrl: a plain replacement written from its callers. */
package org.zkoss.zk.ui.sys;

import java.io.IOException;
import java.io.Writer;

import org.zkoss.lang.ClassResolver;
import org.zkoss.zk.ui.Component;

/** The host's side of a page. */
public interface PageCtrl {
	/** Attaches the page to the current execution's desktop. */
	void preInit();

	ClassResolver getClassResolver();

	void addRoot(Component root);

	void removeRoot(Component root);

	void redraw(Writer out) throws IOException;
}
