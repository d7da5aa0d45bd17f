/* Stand-in for the host framework's DesktopImpl: a plain replacement written from its callers. */
package org.zkoss.zk.ui.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.WebApp;

/** A desktop: gives uuids in creation order and finds components and pages by uuid. */
public class DesktopImpl implements Desktop {
	private final WebApp _wapp;
	private final String _id;
	private int _nextUuid;
	private final Map<String, Component> _comps = new LinkedHashMap<>();
	private final Map<String, Page> _pages = new LinkedHashMap<>();
	private final Map<String, Object> _attrs = new LinkedHashMap<>();

	public DesktopImpl(WebApp wapp, String id) {
		_wapp = wapp;
		_id = id;
	}

	public String nextUuid() {
		return _id + "_" + Integer.toString(_nextUuid++, 36);
	}

	public WebApp getWebApp() {
		return _wapp;
	}

	public Component getComponentByUuidIfAny(String uuid) {
		return _comps.get(uuid);
	}

	public Page getPageIfAny(String uuid) {
		return _pages.get(uuid);
	}

	public Iterable<Page> getPages() {
		return _pages.values();
	}

	public void addComponent(Component comp) {
		_comps.put(comp.getUuid(), comp);
	}

	public void removeComponent(Component comp) {
		_comps.remove(comp.getUuid());
	}

	public void addPage(Page page) {
		_pages.put(page.getUuid(), page);
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object setAttribute(String name, Object value) {
		return _attrs.put(name, value);
	}

	public String toString() {
		return "[Desktop " + _id + "]";
	}
}
