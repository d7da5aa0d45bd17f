/* Stand-in for the host framework's MiscUtil: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.lang.reflect.InvocationTargetException;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.metainfo.Annotation;

public class MiscUtil {
	/**
	 * The message with where it happened: an annotation's location (e.g. {@code /main.zul, line 3}), or a
	 * component (and the path of its page).
	 */
	public static String formatLocationMessage(String msg, Object loc) {
		String where = null;
		if (loc instanceof Annotation) {
			where = ((Annotation) loc).getLocation();
		} else if (loc instanceof Component) {
			Component comp = (Component) loc;
			where = comp.getPage() != null ? comp + " of " + comp.getPage().getRequestPath() : comp.toString();
		}
		return where == null ? msg : msg + ", at " + where;
	}

	/** An exception with the annotation's location added to the message of t (the cause, for a reflective call). */
	public static RuntimeException mergeExceptionInfo(Throwable t, Annotation annot) {
		while (t instanceof InvocationTargetException && t.getCause() != null)
			t = t.getCause();
		return new UiException(formatLocationMessage(String.valueOf(t.getMessage()), annot), t);
	}
}
