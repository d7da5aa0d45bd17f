/* Stand-in for the host framework's PageImpl: a plain replacement written from its callers. */
package org.zkoss.zk.ui.impl;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.lang.ClassResolver;
import org.zkoss.lang.ImportedClassResolver;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.PageCtrl;

/** A page: created from a page definition, attached to a desktop by {@link #preInit()}. */
public class PageImpl implements org.zkoss.zk.ui.Page, PageCtrl, Serializable {
	private final PageDefinition _def;
	private final ImportedClassResolver _resolver = new ImportedClassResolver();
	private final List<Component> _roots = new ArrayList<>();
	private final Map<String, Object> _attrs = new LinkedHashMap<>();
	private final Map<String, List<EventListener<? extends Event>>> _listeners = new LinkedHashMap<>();
	private transient DesktopImpl _desktop;
	private String _uuid;

	public PageImpl(PageDefinition def) {
		_def = def;
	}

	public void preInit() {
		_desktop = (DesktopImpl) Executions.getCurrent().getDesktop();
		_uuid = _desktop.nextUuid();
		_desktop.addPage(this);
	}

	public String getUuid() {
		return _uuid;
	}

	public Desktop getDesktop() {
		return _desktop;
	}

	public String getRequestPath() {
		return _def != null ? _def.getRequestPath() : "";
	}

	public Collection<Component> getRoots() {
		return Collections.unmodifiableList(_roots);
	}

	public ClassResolver getClassResolver() {
		return _resolver;
	}

	public Class<?> resolveClass(String clsName) throws ClassNotFoundException {
		return _resolver.resolveClass(clsName);
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object getAttribute(String name, boolean recurse) {
		if (_attrs.containsKey(name) || !recurse || _desktop == null)
			return _attrs.get(name);
		return _desktop.getAttribute(name);
	}

	public Object setAttribute(String name, Object value) {
		return _attrs.put(name, value);
	}

	public boolean addEventListener(String evtnm, EventListener<? extends Event> listener) {
		return _listeners.computeIfAbsent(evtnm, k -> new ArrayList<>()).add(listener);
	}

	public Iterable<EventListener<? extends Event>> getEventListeners(String evtnm) {
		return new ArrayList<>(_listeners.getOrDefault(evtnm, Collections.emptyList()));
	}

	public void addRoot(Component root) {
		_roots.add(root);
	}

	public void removeRoot(Component root) {
		_roots.remove(root);
	}

	/** Writes the widgets of the root components, one after another. */
	public void redraw(Writer out) throws IOException {
		// Only the roots' widgets are written here, one after another, unlike ZK's own PageImpl,
		// whose redraw renders the whole page through a page renderer.
		for (Component root : new ArrayList<>(_roots))
			((ComponentCtrl) root).redraw(out);
	}

	public String toString() {
		return "[Page " + _uuid + " " + getRequestPath() + "]";
	}
}
