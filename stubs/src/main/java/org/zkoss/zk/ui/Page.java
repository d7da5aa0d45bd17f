/* Stand-in for the host framework's Page: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

import java.util.Collection;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

/** A page of a desktop: its root components, attributes, listeners and the classes it imports. */
public interface Page {
	String getUuid();

	Desktop getDesktop();

	/** The path of the page in the web app, e.g. /main.zul. */
	String getRequestPath();

	Collection<Component> getRoots();

	Class<?> resolveClass(String clsName) throws ClassNotFoundException;

	Object getAttribute(String name);

	/** Looks the name up on this page, then its desktop. */
	Object getAttribute(String name, boolean recurse);

	Object setAttribute(String name, Object value);

	boolean addEventListener(String evtnm, EventListener<? extends Event> listener);

	Iterable<EventListener<? extends Event>> getEventListeners(String evtnm);
}
