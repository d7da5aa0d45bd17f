/* Stand-in for the host framework's UI engine: a plain replacement written from what its callers need. */
package org.zkoss.zk.ui.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Library;
import org.zkoss.lang.reflect.Fields;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.AuService;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlNativeComponent;
import org.zkoss.zk.ui.HtmlShadowElement;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.HistoryPopStateEvent;
import org.zkoss.zk.ui.ext.DynamicPropertied;
import org.zkoss.zk.ui.metainfo.AttributesInfo;
import org.zkoss.zk.ui.metainfo.ComponentInfo;
import org.zkoss.zk.ui.metainfo.NativeInfo;
import org.zkoss.zk.ui.metainfo.NodeInfo;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.metainfo.PageDefinitions;
import org.zkoss.zk.ui.metainfo.Property;
import org.zkoss.zk.ui.metainfo.ShadowInfo;
import org.zkoss.zk.ui.metainfo.TemplateInfo;
import org.zkoss.zk.ui.metainfo.TextInfo;
import org.zkoss.zk.ui.metainfo.ZkInfo;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.PageCtrl;
import org.zkoss.zk.ui.util.ComponentActivationListener;
import org.zkoss.zk.ui.util.Composer;
import org.zkoss.zk.ui.util.ComposerExt;
import org.zkoss.zk.ui.util.ForEach;
import org.zkoss.zk.xel.ExValue;

/**
 * The host's work, for one desktop of a web app whose pages are the files of a folder: it creates pages (applying
 * composers as each component is created), redraws components, and serves AU requests, each in a new execution
 * that collects the responses. The library properties of every {@code metainfo/zk/config.xml} on the class path
 * are read first.
 */
public class UiEngine {
	static {
		loadConfigs();
	}

	private final DesktopImpl _desktop;

	public UiEngine(File webRoot) {
		_desktop = new DesktopImpl(new WebAppImpl(webRoot), "d0");
	}

	public Desktop getDesktop() {
		return _desktop;
	}

	/** Runs the task in a new execution of the desktop; the responses it adds are dropped. */
	public <T> T execute(Callable<T> task) {
		return run(task, null);
	}

	private <T> T run(Callable<T> task, Consumer<ExecutionImpl> after) {
		ExecutionImpl exec = new ExecutionImpl(_desktop);
		Execution old = Executions.setCurrent(exec);
		try {
			T result = task.call();
			for (Event event; (event = exec.nextEvent()) != null;)
				deliver(event.getTarget().getEventListeners(event.getName()), event);
			if (after != null)
				after.accept(exec);
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw UiException.Aide.wrap(e);
		} finally {
			Executions.setCurrent(old);
		}
	}

	/** Creates the page at that path of the web app, with its components. */
	public Page createPage(String path) {
		return execute(() -> {
			PageDefinition def = PageDefinitions.getPageDefinition(_desktop.getWebApp(), path);
			PageImpl page = new PageImpl(def);
			page.preInit();
			def.preInit(page);
			def.init(page, true);
			((ExecutionCtrl) Executions.getCurrent()).setCurrentPage(page);
			createComponents(def, page, null, null);
			return page;
		});
	}

	/** The widget of a component and its children, as its redraw writes it. */
	public String redraw(Component comp) {
		return execute(() -> {
			StringWriter out = new StringWriter();
			((ComponentCtrl) comp).redraw(out);
			return out.toString();
		});
	}

	/**
	 * Serves a request as the client sends it, as JSON: {@code {"uuid": "...", "cmd": "...", "data": {...}}}, where
	 * objects arrive as JSONObject / JSONArray and whole numbers as Integer (Long when too big for an int).
	 */
	@SuppressWarnings("unchecked")
	public List<AuResponse> service(String request) {
		JSONObject json = (JSONObject) JSONValue.parse(request);
		Object data = json.get("data");
		return service((String) json.get("uuid"), (String) json.get("cmd"),
				(Map<String, Object>) (Map<?, ?>) (data != null ? data : new JSONObject()));
	}

	/**
	 * Serves a request to the component (or page) of that uuid, as the client would send it, and returns the
	 * responses it produced, in order. The component's AuService serves it first; else an event of that name
	 * (typed by the component's {@link EventFactory}, if any) goes to its listeners.
	 */
	public List<AuResponse> service(String uuid, String cmd, Map<String, Object> data) {
		List<AuResponse> responses = new ArrayList<>();
		run(() -> {
			Component comp = _desktop.getComponentByUuidIfAny(uuid);
			Page page = _desktop.getPageIfAny(uuid);
			if (comp == null && page == null)
				throw new UiException("No component or page of uuid " + uuid);
			if (page != null) {
				((ExecutionCtrl) Executions.getCurrent()).setCurrentPage(page);
				deliver(page.getEventListeners(cmd), "onHistoryPopState".equals(cmd)
						? new HistoryPopStateEvent(cmd, data.get("state"), (String) data.get("url")) : new Event(cmd, null, data));
				return null;
			}
			((ExecutionCtrl) Executions.getCurrent()).setCurrentPage(comp.getPage());
			AuRequest request = new AuRequest(_desktop, comp, cmd, data);
			AuService service = comp.getAuService();
			if (service == null || !service.service(request, false))
				org.zkoss.zk.ui.event.Events.postEvent(comp instanceof EventFactory
						? ((EventFactory) comp).newEvent(request) : new Event(cmd, comp, data));
			return null;
		}, exec -> responses.addAll(exec.getResponses()));
		return responses;
	}

	/**
	 * Passivates a component tree as a session store would: tells the activation listeners among the attributes,
	 * serializes the tree, reads it back, puts a root's copy in its place on the page and tells the listeners of the
	 * copy. Returns the copy.
	 */
	public Component passivate(Component root) {
		return execute(() -> {
			forEachActivationListener(root, (listener, comp) -> listener.willPassivate(comp));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(root);
			}
			Component copy;
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
				protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
				}
			}) {
				copy = (Component) in.readObject();
			}
			Page page = root.getParent() == null ? root.getPage() : null;
			if (page != null) { // the copy takes the original's place, as a restored session's components do
				root.setPage(null);
				copy.setPage(page);
			}
			forEachActivationListener(copy, (listener, comp) -> listener.didActivate(comp));
			return copy;
		});
	}

	private static void forEachActivationListener(Component comp,
			java.util.function.BiConsumer<ComponentActivationListener, Component> action) {
		for (Object val : new ArrayList<>(comp.getAttributes(Component.COMPONENT_SCOPE).values()))
			if (val instanceof ComponentActivationListener)
				action.accept((ComponentActivationListener) val, comp);
		for (Component kid : comp.getChildren())
			forEachActivationListener(kid, action);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void deliver(Iterable<EventListener<? extends Event>> listeners, Event event) throws Exception {
		for (EventListener listener : listeners)
			listener.onEvent(event);
	}

	/** A component that turns the requests it gets into events of its own type. */
	public interface EventFactory {
		Event newEvent(AuRequest request);
	}

	// creating components //

	/** Creates the components of a page definition under parent (or as roots of page), with arg as the arguments. */
	public static Component[] createComponents(PageDefinition def, Page page, Component parent, Map<?, ?> arg) {
		Execution exec = Executions.getCurrent();
		exec.pushArg(arg);
		try {
			List<Component> created = new ArrayList<>();
			for (NodeInfo info : def.getChildren())
				create(info, page, parent, created);
			return created.toArray(new Component[0]);
		} catch (Exception e) {
			throw UiException.Aide.wrap(e);
		} finally {
			exec.popArg();
		}
	}

	private static void create(NodeInfo info, Page page, Component parent, List<Component> created) throws Exception {
		if (info instanceof ComponentInfo) {
			ComponentInfo compInfo = (ComponentInfo) info;
			ForEach forEach = compInfo.resolveForEach(page, parent);
			if (forEach == null)
				createComponent(compInfo, page, parent, created);
			else
				while (forEach.next())
					createComponent(compInfo, page, parent, created);
		} else if (info instanceof ZkInfo) {
			ZkInfo zkInfo = (ZkInfo) info;
			ForEach forEach = zkInfo.resolveForEach(page, parent);
			if (forEach == null)
				createZk(zkInfo, page, parent, created);
			else
				while (forEach.next())
					createZk(zkInfo, page, parent, created);
		} else if (info instanceof TemplateInfo) {
			parent.setTemplate(((TemplateInfo) info).getName(), ((TemplateInfo) info).newTemplate());
		} else if (info instanceof ShadowInfo) {
			createShadow((ShadowInfo) info, page, parent);
		} else if (info instanceof AttributesInfo) {
			for (Map.Entry<String, String> me : ((AttributesInfo) info).getAttrs().entrySet())
				parent.setAttribute(me.getKey(), new ExValue(me.getValue(), Object.class).getValue(parent));
		}
	}

	private static void createZk(ZkInfo info, Page page, Component parent, List<Component> created) throws Exception {
		if (parent != null ? !info.isEffective(parent) : !info.isEffective(page))
			return;
		Object switchValue = info.withSwitch() ? info.resolveSwitch(page, parent) : null;
		for (NodeInfo kid : info.getChildren()) {
			if (info.withSwitch() && kid instanceof ZkInfo) {
				ZkInfo caseInfo = (ZkInfo) kid;
				if (!caseInfo.withCase() || java.util.Arrays.asList(caseInfo.resolveCase(page, parent)).contains(switchValue)) {
					createZk(caseInfo, page, parent, created);
					break;
				}
			} else {
				create(kid, page, parent, created);
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void createComponent(ComponentInfo info, Page page, Component parent, List<Component> created)
			throws Exception {
		if (parent != null ? !info.isEffective(parent) : info.getCondition() != null && !info.getCondition().isEffective(page))
			return;
		List<Composer> composers = newComposers(info.getApply(), page, parent);
		for (Composer composer : composers)
			if (composer instanceof ComposerExt && (info = ((ComposerExt) composer).doBeforeCompose(page, parent, info)) == null)
				return;
		Component comp = info.getComponentDefinition().newInstance(page, null);
		try {
			((ComponentCtrl) comp).getAnnotationMap().addAll(info.getAnnotationMap() != null ? info.getAnnotationMap()
					: new org.zkoss.zk.ui.metainfo.AnnotationMap());
			if (parent != null)
				parent.appendChild(comp);
			else
				comp.setPage(page);
			if (created != null)
				created.add(comp);
			if (info instanceof NativeInfo)
				initNative((NativeInfo) info, (HtmlNativeComponent) comp);
			else
				setProperties(comp, info.getProperties());
			if (info.getForward() != null)
				for (String forward : info.getForward().split(",")) {
					String[] sides = forward.split("=");
					int dot = sides[1].lastIndexOf('.');
					comp.addForward(sides[0].trim(), dot < 0 ? null : sides[1].substring(0, dot).trim(),
							sides[1].substring(dot + 1).trim());
				}
			for (NodeInfo kid : info.getChildren())
				if (kid instanceof AttributesInfo)
					create(kid, page, comp, null);
			for (Composer composer : composers) {
				comp.setAttribute("$composer", composer);
				if (composer instanceof ComposerExt)
					((ComposerExt) composer).doBeforeComposeChildren(comp);
			}
			for (NodeInfo kid : info.getChildren())
				if (!(kid instanceof AttributesInfo) && !(kid instanceof TextInfo))
					create(kid, page, comp, null);
			for (Composer composer : composers)
				composer.doAfterCompose(comp);
		} catch (Exception ex) {
			for (Composer composer : composers)
				if (composer instanceof ComposerExt && ((ComposerExt) composer).doCatch(ex))
					return;
			throw ex;
		} finally {
			for (Composer composer : composers)
				if (composer instanceof ComposerExt)
					((ComposerExt) composer).doFinally();
		}
	}

	private static void setProperties(Component comp, List<Property> props) throws Exception {
		for (Property prop : props) {
			if (!prop.isEffective(comp))
				continue;
			Object value = prop.getValue(comp);
			try {
				Fields.set(comp, prop.getName(), value, true);
			} catch (NoSuchMethodException e) {
				if (!(comp instanceof DynamicPropertied))
					throw new UiException("Unknown property " + prop.getName() + " of " + comp);
				((DynamicPropertied) comp).setDynamicProperty(prop.getName(), value);
			}
		}
	}

	/** A shadow element: its properties and annotations, and its children as its template named "". */
	private static void createShadow(ShadowInfo info, Page page, Component host) throws Exception {
		HtmlShadowElement shadow = (HtmlShadowElement) info.getComponentDefinition().newInstance(page, null);
		if (info.getAnnotationMap() != null)
			((ComponentCtrl) shadow).getAnnotationMap().addAll(info.getAnnotationMap());
		shadow.setShadowHost(host);
		setProperties(shadow, info.getProperties());
		if (!info.getChildren().isEmpty()) {
			TemplateInfo content = new TemplateInfo("", null);
			for (NodeInfo kid : info.getChildren())
				if (kid instanceof TemplateInfo)
					create(kid, page, shadow, null);
				else
					content.getChildren().add(kid);
			if (!content.getChildren().isEmpty())
				shadow.setTemplate("", content.newTemplate());
		}
	}

	private static void initNative(NativeInfo info, HtmlNativeComponent comp) {
		HtmlNativeComponent.HtmlHelper helper = new HtmlNativeComponent.HtmlHelper();
		Map<String, Object> props = new java.util.LinkedHashMap<>();
		for (Property prop : info.getProperties())
			if ("id".equals(prop.getName()))
				comp.setId((String) prop.getValue(comp));
			else if (prop.isEffective(comp))
				props.put(prop.getName(), Classes.coerce(String.class, prop.getValue(comp)));
		StringBuffer prolog = new StringBuffer(), epilog = new StringBuffer();
		helper.getFirstHalf(prolog, info.getTag(), props, info.getDeclaredNamespaces());
		appendNative(prolog, info.getPrologChildren(), comp, helper);
		appendNative(epilog, info.getEpilogChildren(), comp, helper);
		helper.getSecondHalf(epilog, info.getTag());
		comp.setPrologContent(prolog.toString());
		comp.setEpilogContent(epilog.toString());
	}

	private static void appendNative(StringBuffer sb, List<NodeInfo> infos, Component comp,
			HtmlNativeComponent.HtmlHelper helper) {
		for (NodeInfo info : infos)
			if (info instanceof TextInfo) {
				helper.appendText(sb, ((TextInfo) info).getValue(comp));
			} else if (info instanceof NativeInfo && ((NativeInfo) info).isEffective(comp)) {
				NativeInfo nativeInfo = (NativeInfo) info;
				Map<String, Object> props = new java.util.LinkedHashMap<>();
				for (Property prop : nativeInfo.getProperties())
					props.put(prop.getName(), Classes.coerce(String.class, prop.getValue(comp)));
				helper.getFirstHalf(sb, nativeInfo.getTag(), props, nativeInfo.getDeclaredNamespaces());
				appendNative(sb, nativeInfo.getPrologChildren(), comp, helper);
				helper.getSecondHalf(sb, nativeInfo.getTag());
			}
	}

	/** The composers of an {@code apply}: an expression giving a composer, a class or a class name, or class names. */
	@SuppressWarnings("rawtypes")
	private static List<Composer> newComposers(String apply, Page page, Component parent) throws Exception {
		if (apply == null || apply.isBlank())
			return Collections.emptyList();
		List<Composer> composers = new ArrayList<>();
		Object val = new ExValue(apply, Object.class).getValue(parent);
		for (Object item : val instanceof Collection ? (Collection<?>) val
				: val instanceof String ? java.util.Arrays.asList(((String) val).split(",")) : Collections.singletonList(val)) {
			if (item instanceof String)
				item = page.resolveClass(((String) item).trim());
			if (item instanceof Class)
				item = ((Class<?>) item).getDeclaredConstructor().newInstance();
			composers.add((Composer) item);
		}
		return composers;
	}

	/** Reads the library properties of every metainfo/zk/config.xml on the class path. */
	private static void loadConfigs() {
		try {
			Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("metainfo/zk/config.xml");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					NodeList props = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("library-property");
					for (int i = 0; i < props.getLength(); i++) {
						Element prop = (Element) props.item(i);
						String name = prop.getElementsByTagName("name").item(0).getTextContent().trim();
						String value = prop.getElementsByTagName("value").item(0).getTextContent().trim();
						String old = Library.getProperty(name);
						Library.setProperty(name, old == null || old.isEmpty() ? value : old + "," + value);
					}
				}
			}
		} catch (Exception e) {
			throw UiException.Aide.wrap(e);
		}
	}
}
