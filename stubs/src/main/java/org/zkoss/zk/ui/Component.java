/* Stand-in for the host framework's Component: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.zk.au.AuService;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.Template;

/** A node of the component tree. */
public interface Component {
	/** The scope of a component's own attributes, as {@link #getAttributes(int)} takes it. */
	int COMPONENT_SCOPE = 0;

	String getUuid();

	String getId();

	void setId(String id);

	Component getParent();

	void setParent(Component parent);

	List<Component> getChildren();

	boolean appendChild(Component child);

	Page getPage();

	void setPage(Page page);

	Desktop getDesktop();

	void detach();

	String getWidgetClass();

	String getMold();

	void setMold(String mold);

	boolean isVisible();

	boolean setVisible(boolean visible);

	Object getAttribute(String name);

	/** Looks the name up on this component, then its ancestors, its page and its desktop. */
	Object getAttribute(String name, boolean recurse);

	Object setAttribute(String name, Object value);

	Object removeAttribute(String name);

	boolean hasAttribute(String name);

	Map<String, Object> getAttributes(int scope);

	Set<String> getTemplateNames();

	Template getTemplate(String name);

	Template setTemplate(String name, Template template);

	boolean addEventListener(String evtnm, EventListener<? extends Event> listener);

	boolean removeEventListener(String evtnm, EventListener<? extends Event> listener);

	Iterable<EventListener<? extends Event>> getEventListeners(String evtnm);

	boolean isListenerAvailable(String evtnm, boolean asap);

	boolean addForward(String originalEvent, String targetPath, String targetEvent);

	void setAuService(AuService service);

	AuService getAuService();
}
