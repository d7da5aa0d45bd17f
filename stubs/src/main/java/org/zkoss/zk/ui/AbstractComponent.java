/* Stand-in for the host framework's AbstractComponent: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.lang.Library;
import org.zkoss.zk.au.AuService;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.impl.DesktopImpl;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.AnnotationMap;
import org.zkoss.zk.ui.metainfo.ComponentDefinition;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ComponentRedraws;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.JsContentRenderer;
import org.zkoss.zk.ui.sys.PageCtrl;
import org.zkoss.zk.ui.sys.PropertiesRenderer;
import org.zkoss.zk.ui.util.Callback;
import org.zkoss.zk.ui.util.Template;

/** The base of every component: the tree, uuid, attributes, annotations, listeners, templates and redraw. */
public class AbstractComponent implements Component, ComponentCtrl, Serializable {
	private String _uuid;
	private String _id = "";
	private Component _parent;
	private final List<Component> _children = new ArrayList<>();
	private transient Page _page;
	private String _mold = "default";
	private boolean _visible = true;
	private final Map<String, Object> _attrs = new LinkedHashMap<>();
	private AnnotationMap _annots = new AnnotationMap();
	private AuService _auService;
	// the host's machinery is not serialized: a passivated component comes back without page, listeners and templates
	private transient Map<String, List<EventListener<? extends Event>>> _listeners;
	private transient Map<String, Template> _templates;
	private transient List<ShadowElement> _shadowRoots;
	private transient Map<String, ForwardInfo> _forwards;
	private transient Map<String, List<Callback>> _callbacks;
	private transient ComponentDefinition _def;

	protected AbstractComponent() {
		Execution exec = Executions.getCurrent();
		if (exec != null)
			_uuid = ((DesktopImpl) exec.getDesktop()).nextUuid();
		initTransients();
	}

	private void initTransients() {
		_listeners = new LinkedHashMap<>();
		_templates = new LinkedHashMap<>();
		_shadowRoots = new ArrayList<>();
		_forwards = new LinkedHashMap<>();
		_callbacks = new LinkedHashMap<>();
	}

	private void readObject(java.io.ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		initTransients();
	}

	public String getUuid() {
		if (_uuid == null)
			_uuid = ((DesktopImpl) Executions.getCurrent().getDesktop()).nextUuid();
		return _uuid;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		// Sets the id with no check; ZK throws a UiException when another component in the same ID
		// space already uses that id.
		_id = id == null ? "" : id;
	}

	public Component getParent() {
		return _parent;
	}

	public void setParent(Component parent) {
		if (_parent == parent)
			return;
		if (_parent != null)
			detach();
		if (parent != null)
			parent.appendChild(this);
	}

	public List<Component> getChildren() {
		return Collections.unmodifiableList(_children);
	}

	public boolean appendChild(Component child) {
		AbstractComponent kid = (AbstractComponent) child;
		if (kid._parent != null)
			kid.detach();
		else if (kid._page != null)
			kid.setPage(null);
		// Adds the child with no check that it is an ancestor of this component, unlike ZK, which
		// throws a UiException for such a loop.
		_children.add(kid);
		kid._parent = this;
		kid.attached(_page);
		return true;
	}

	public Page getPage() {
		return _page;
	}

	/** Attaches a root component to a page (or detaches it with null). */
	public void setPage(Page page) {
		if (page == _page)
			return;
		if (_parent != null)
			detach();
		if (_page != null)
			((PageCtrl) _page).removeRoot(this);
		if (page != null)
			((PageCtrl) page).addRoot(this);
		attached(page);
	}

	private void attached(Page page) {
		Page old = _page;
		if (old != null && old.getDesktop() != null)
			((DesktopImpl) old.getDesktop()).removeComponent(this);
		_page = page;
		if (page != null && page.getDesktop() != null)
			((DesktopImpl) page.getDesktop()).addComponent(this);
		for (Component kid : _children)
			((AbstractComponent) kid).attached(page);
		if (page != null && old == null) {
			List<Callback> callbacks = _callbacks.remove("afterPageAttached");
			if (callbacks != null)
				for (Callback callback : callbacks)
					callback.call(page);
		}
	}

	public Desktop getDesktop() {
		return _page != null ? _page.getDesktop() : null;
	}

	public void detach() {
		if (_parent != null) {
			((AbstractComponent) _parent)._children.remove(this);
			_parent = null;
			attached(null);
		} else {
			setPage(null);
		}
	}

	public String getWidgetClass() {
		return _def != null ? _def.getWidgetClass(this, _mold) : "zk.Widget";
	}

	public String getMold() {
		return _mold;
	}

	public void setMold(String mold) {
		_mold = mold == null || mold.isEmpty() ? "default" : mold;
	}

	public boolean isVisible() {
		return _visible;
	}

	public boolean setVisible(boolean visible) {
		boolean old = _visible;
		// Only stores the flag, whereas ZK also sends the change to the client widget.
		_visible = visible;
		return old;
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object getAttribute(String name, boolean recurse) {
		if (_attrs.containsKey(name) || !recurse)
			return _attrs.get(name);
		if (this instanceof ShadowElement && ((ShadowElement) this).getShadowHost() != null)
			return ((ShadowElement) this).getShadowHost().getAttribute(name, true);
		if (_parent != null)
			return _parent.getAttribute(name, true);
		if (_page != null)
			return _page.getAttribute(name, true);
		return null;
	}

	public Object setAttribute(String name, Object value) {
		return _attrs.put(name, value);
	}

	public Object removeAttribute(String name) {
		return _attrs.remove(name);
	}

	public boolean hasAttribute(String name) {
		return _attrs.containsKey(name);
	}

	public Map<String, Object> getAttributes(int scope) {
		// The scope argument is ignored and the component's own attributes come back; in ZK the
		// scope chooses the component, space, page, desktop, session or application attributes.
		return _attrs;
	}

	public Set<String> getTemplateNames() {
		return new LinkedHashSet<>(_templates.keySet());
	}

	public Template getTemplate(String name) {
		return _templates.get(name);
	}

	public Template setTemplate(String name, Template template) {
		return template == null ? _templates.remove(name) : _templates.put(name, template);
	}

	public boolean addEventListener(String evtnm, EventListener<? extends Event> listener) {
		List<EventListener<? extends Event>> list = _listeners.computeIfAbsent(evtnm, k -> new ArrayList<>());
		if (list.contains(listener))
			return false;
		return list.add(listener);
	}

	public boolean removeEventListener(String evtnm, EventListener<? extends Event> listener) {
		List<EventListener<? extends Event>> list = _listeners.get(evtnm);
		return list != null && list.remove(listener);
	}

	public Iterable<EventListener<? extends Event>> getEventListeners(String evtnm) {
		List<EventListener<? extends Event>> list = _listeners.get(evtnm);
		return list != null ? new ArrayList<>(list) : Collections.emptyList();
	}

	public boolean isListenerAvailable(String evtnm, boolean asap) {
		List<EventListener<? extends Event>> list = _listeners.get(evtnm);
		// The asap argument is ignored, so any listener counts; in ZK, asap true counts only
		// listeners that are not deferrable.
		return list != null && !list.isEmpty();
	}

	public boolean addForward(String originalEvent, String targetPath, String targetEvent) {
		ForwardInfo info = _forwards.computeIfAbsent(originalEvent, k -> new ForwardInfo());
		info._targets.add(new TargetInfo(this, targetPath, targetEvent));
		if (info._targets.size() == 1)
			addEventListener(originalEvent, (EventListener<Event>) event -> {
				for (TargetInfo ti : info._targets)
					if (ti.getTarget() instanceof Component)
						Events.postEvent(new Event(ti.getEvent(), (Component) ti.getTarget(), event.getData()));
			});
		return true;
	}

	public void setAuService(AuService service) {
		_auService = service;
	}

	public AuService getAuService() {
		return _auService;
	}

	// ComponentCtrl //
	public ComponentDefinition getDefinition() {
		return _def;
	}

	public void setDefinition(ComponentDefinition def) {
		_def = def;
	}

	public AnnotationMap getAnnotationMap() {
		return _annots;
	}

	public Collection<Annotation> getAnnotations(String propName) {
		return _annots.getAnnotations(propName);
	}

	public Collection<Annotation> getAnnotations(String propName, String annotName) {
		return _annots.getAnnotations(propName, annotName);
	}

	public Annotation getAnnotation(String propName, String annotName) {
		List<Annotation> annots = new ArrayList<>(_annots.getAnnotations(propName, annotName));
		return annots.isEmpty() ? null : annots.get(annots.size() - 1);
	}

	public List<ShadowElement> getShadowRoots() {
		return Collections.unmodifiableList(_shadowRoots);
	}

	public boolean addShadowRoot(ShadowElement shadow) {
		return _shadowRoots.add(shadow);
	}

	public Map<String, ForwardInfo> getForwards() {
		return _forwards;
	}

	public void addCallback(String name, Callback callback) {
		_callbacks.computeIfAbsent(name, k -> new LinkedList<>()).add(callback);
	}

	/**
	 * Writes {@code ['widget class','uuid',{properties},{},[children]]}; the properties include what every
	 * registered {@link PropertiesRenderer} adds.
	 */
	public void redraw(Writer out) throws IOException {
		int order = ComponentRedraws.beforeRedraw(false);
		try {
			if (order > 0)
				out.write(',');
			JsContentRenderer renderer = new JsContentRenderer();
			renderProperties(renderer);
			for (PropertiesRenderer pr : getPropertiesRenderers())
				pr.renderProperties(this, renderer);
			out.write("['" + getWidgetClass() + "','" + getUuid() + "',{" + renderer.getBuffer() + "},{},[");
			for (Component kid : _children)
				((ComponentCtrl) kid).redraw(out);
			out.write("]]");
		} finally {
			ComponentRedraws.afterRedraw();
		}
	}

	public void renderProperties(ContentRenderer renderer) throws IOException {
		if (!_id.isEmpty())
			renderer.render("id", _id);
		if (!_visible)
			renderer.render("visible", false);
		if (!"default".equals(_mold))
			renderer.render("mold", _mold);
	}

	private static List<PropertiesRenderer> getPropertiesRenderers() {
		List<PropertiesRenderer> renderers = new ArrayList<>();
		String names = Library.getProperty("org.zkoss.zk.ui.sys.PropertiesRenderer.class");
		if (names != null)
			for (String name : names.split(","))
				if (!name.isBlank())
					try {
						renderers.add((PropertiesRenderer) Class.forName(name.trim(), true,
								Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance());
					} catch (Exception e) {
						throw UiException.Aide.wrap(e);
					}
		return renderers;
	}

	public String toString() {
		String name = getClass().getSimpleName();
		return "<" + name + " " + _uuid + (_id.isEmpty() ? "" : " #" + _id) + ">";
	}

	/** The targets an event of this component is forwarded to. */
	public static class ForwardInfo implements Serializable {
		private final List<TargetInfo> _targets = new ArrayList<>();

		public List<TargetInfo> getTargets() {
			return _targets;
		}
	}

	/** One forward target: a component found by id (or the path as given when none is found) and its event. */
	public static class TargetInfo implements Serializable {
		private final Component _owner;
		private final String _path;
		private final String _event;

		TargetInfo(Component owner, String path, String event) {
			_owner = owner;
			_path = path;
			_event = event;
		}

		public Object getTarget() {
			if (_path == null || _path.isEmpty())
				return _owner;
			Component root = _owner;
			while (root.getParent() != null)
				root = root.getParent();
			Component found = Components.findById(root, _path);
			return found != null ? found : _path;
		}

		public String getEvent() {
			return _event;
		}
	}
}
