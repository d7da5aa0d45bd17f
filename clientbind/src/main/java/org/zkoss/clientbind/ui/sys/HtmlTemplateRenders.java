package org.zkoss.clientbind.ui.sys;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.owasp.encoder.Encode;
import org.zkoss.bind.impl.AnnotationUtil;
import org.zkoss.bind.impl.MiscUtil;
import org.zkoss.clientbind.ClientBindComposer;
import org.zkoss.clientbind.ui.util.ObjectMappers;
import org.zkoss.html.HTMLs;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Objects;
import org.zkoss.lang.Strings;
import org.zkoss.util.IllegalSyntaxException;
import org.zkoss.util.Locales;
import org.zkoss.zhtml.Text;
import org.zkoss.zhtml.impl.AbstractTag;
import org.zkoss.zk.au.DeferredValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlNativeComponent;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.ShadowElement;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.ext.Native;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.AnnotationMap;
import org.zkoss.zk.ui.metainfo.AttributesInfo;
import org.zkoss.zk.ui.metainfo.ComponentDefinition;
import org.zkoss.zk.ui.metainfo.ComponentInfo;
import org.zkoss.zk.ui.metainfo.NativeInfo;
import org.zkoss.zk.ui.metainfo.NodeInfo;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.metainfo.Property;
import org.zkoss.zk.ui.metainfo.ShadowInfo;
import org.zkoss.zk.ui.metainfo.TemplateInfo;
import org.zkoss.zk.ui.metainfo.TextInfo;
import org.zkoss.zk.ui.metainfo.ZkInfo;
import org.zkoss.zk.ui.sys.ComponentRedraws;
import org.zkoss.zk.ui.sys.JsContentRenderer;
import org.zkoss.zk.ui.util.Composer;
import org.zkoss.zk.ui.util.Condition;
import org.zkoss.zk.ui.util.ConditionImpl;
import org.zkoss.zk.ui.util.ForEach;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zk.ui.util.TemplateCtrl;
import org.zkoss.zk.xel.ExValue;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listgroup;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.impl.MeshElement;

/**
 * Utilities for rendering HTML-based templates and related UI elements.
 *
 * This class provides a set of static methods for:
 *
 * <ul>
 * <li>Rendering templates</li>
 * <li>Processing component properties and annotations</li>
 * <li>Handling conditional rendering and iteration</li>
 * <li>Rendering native components and shadow elements</li>
 * <li>Supporting data binding and view model integration</li>
 * </ul>
 */
public class HtmlTemplateRenders {

	private static final Native.Helper _nativeHelper = new HtmlNativeComponent.HtmlHelper();

	private static final String DEFAULT = "default";

	/**
	 * Renders a template into a JavaScript-compatible string representation.
	 * 
	 * @param tmpl       the template to render (must implement {@link TemplateCtrl})
	 * @param comp       the component to render the template against
	 * @param dependents a set to collect dependencies of the rendered template
	 * @return the rendered template as a string
	 * @throws IllegalArgumentException if the template is not a {@link TemplateCtrl}
	 */

	public static String renderTemplate(Template tmpl, Component comp, Set<String> dependents) {
		if (tmpl instanceof TemplateCtrl) {
			TemplateCtrl tmplCtrl = ((TemplateCtrl) tmpl);
			StringBuilder sb = new StringBuilder();
			NodeInfo meta = tmplCtrl.getMeta();
			try {
				ComponentRedraws.saveStates();
				ReplaceableText replaceableText = new ReplaceableText();
				processNode(sb, meta, comp, replaceableText, dependents);
			} finally {
				ComponentRedraws.restoreStates();
			}
			return sb.toString();
		}
		throw new IllegalArgumentException("Unknown template: [" + tmpl + "]");
	}

	private static boolean isEffective(Condition condition, Page page, Component comp) {
		return comp != null ? condition.isEffective(comp) : condition.isEffective(page);
	}

	private static void renderProperties(JsContentRenderer renderer, ComponentInfo info, Component comp,
			Class infoClass) {
		if (Hbox.class.isAssignableFrom(infoClass)) {
			renderer.render("mold", "horizontal");
		}
		if (Datebox.class.isAssignableFrom(infoClass)) {
			try {
				Datebox datebox = ((Datebox) infoClass.getDeclaredConstructor().newInstance());
				Locale locale = datebox.getLocale();
				renderer.render("format", datebox.getRealFormat());
				renderer.render("localizedFormat",
						new SimpleDateFormat(datebox.getRealFormat(), locale != null ? locale : Locales.getCurrent()).toLocalizedPattern());
			} catch (Exception e) {
				renderer.render("format", "yyyy/MM/dd");
				renderer.render("localizedFormat", "yyyy/MM/dd");
			}
		} else if (Treeitem.class.isAssignableFrom(infoClass)) {
			renderer.render("_loaded", true);
		}
		info.getProperties()
				.forEach(prop -> renderer.render(prop.getName(), prop.isNativeInfo() ? prop.getValue(comp) : prop.getRawValue()));
		AnnotationMap annotationMap = info.getAnnotationMap();
		if (annotationMap != null) {
			Map<String, Object> allBindings = new LinkedHashMap<>();
			annotationMap.getAnnotatedProperties().forEach(key -> {
				Collection<Annotation> annotations = annotationMap.getAnnotations(key);
				if (annotations != null && !annotations.isEmpty()) {
					boolean[] atIdExisted = {false};
					annotations.forEach(annot -> {
						String name = annot.getName();
						if (isEventProperty(key)) {
							if ("command".equals(name) || "global-command".equals(name)) {
								Map values = (Map) allBindings.computeIfAbsent("@" + name, ignore -> new LinkedHashMap<>());
								values.put(key, annot.getAttributes());
							}
						} else if ("bind".equals(name)) {
							ClientBindComposer.processPropertyBinding(allBindings, key, "save",
									processPropertySave(info, key, annot), true);
							ClientBindComposer.processPropertyBinding(allBindings, key, "load",
									processPropertyLoad(info, key, annot), true);
						} else if ("load".equals(name)) {
							ClientBindComposer.processPropertyBinding(allBindings, key, name,
									processPropertyLoad(info, key, annot), true);
						} else if ("save".equals(name)) {
							ClientBindComposer.processPropertyBinding(allBindings, key, name,
									processPropertySave(info, key, annot), true);
						} else if ("init".equals(name)) {
							ClientBindComposer.processPropertyBinding(allBindings, key, name,
									processPropertyLoad(info, key, annot), true);
						} else if ("id".equals(name)) {
							if (atIdExisted[0] && key.equals("viewModel")) {
								throw new IllegalSyntaxException(MiscUtil
										.formatLocationMessage("Allow only one @id to assign the name of view model", annot));
							}
							atIdExisted[0] = true;
							ClientBindComposer.processPropertyBinding(allBindings, key, name, annot.getAttributes());
						} else if ("validator".equals(name) || "ref".equals(name) || "converter".equals(name) ||
								"template".equals(name)) {
							ClientBindComposer.processPropertyBinding(allBindings, key, name, annot.getAttributes());
						}
					});
				}
			});
			for (Map.Entry me : allBindings.entrySet()) {
				renderer.render("'" + me.getKey() + "'", me.getValue());
			}
		}
	}

	private static boolean isEventProperty(String propName) {
		return propName.startsWith("on") && propName.length() >= 3 && Character.isUpperCase(propName.charAt(2));
	}

	/**
	 * Processes property save annotations for a component.
	 *
	 * This method retrieves and filters the attributes of a property save annotation, handling various system
	 * annotations and their access configurations.
	 *
	 * @param info  the component information container
	 * @param prop  the name of the property being processed
	 * @param annot the annotation associated with the property
	 * @return a map of annotation attributes that can be saved, or an empty map if the property should not be saved
	 */
	private static Map<String, String[]> processPropertySave(ComponentInfo info, String prop, Annotation annot) {
		Map<String, String[]> attributes = new HashMap<>(annot.getAttributes());
		Annotation annotation = getSystemAnnotation(info, prop);
		if (annotation != null) {
			final Map<String, String[]> attrs = annotation.getAttributes();
			final String rw = AnnotationUtil.testString(attrs.get("ACCESS"), annotation);
			if ("both".equals(rw) || "save".equals(rw)) {
				final String evtnm = AnnotationUtil.testString(attrs.get("SAVE_EVENT"), annotation),
						saveRep = AnnotationUtil.testString(attrs.get("SAVE_REPLACEMENT"), annotation);
				if (evtnm != null)
					attributes.put("SAVE_EVENT", new String[]{evtnm});
				if (saveRep != null)
					attributes.put("SAVE_REPLACEMENT", new String[]{saveRep});
			} else {
				return Collections.emptyMap();
			}
		} else {
			// without a system annotation, only the form property can be saved
			if (!"form".equals(prop))
				return Collections.emptyMap();
		}
		return attributes;
	}

	/**
	 * Processes property load annotations for a component.
	 *
	 * This method retrieves and filters the attributes of a property load annotation, handling various system
	 * annotations, specific load configurations, and type-specific load processing.
	 *
	 * @param info  the component information container
	 * @param prop  the name of the property being processed
	 * @param annot the annotation associated with the property
	 * @return a map of annotation attributes that can be loaded
	 */
	private static Map<String, String[]> processPropertyLoad(ComponentInfo info, String prop, Annotation annot) {
		Map<String, String[]> attributes = new HashMap<>(annot.getAttributes());
		Annotation annotation = getSystemAnnotation(info, prop);
		String type = null;
		if (annotation != null) {
			final Map<String, String[]> attrs = annotation.getAttributes();
			final String rw = AnnotationUtil.testString(attrs.get("ACCESS"), annotation);
			if (rw != null && !"both".equals(rw) && !"load".equals(rw))
				return Collections.emptyMap();

			final String evtnm = AnnotationUtil.testString(attrs.get("LOAD_EVENT"), annotation);
			type = AnnotationUtil.testString(attrs.get("LOAD_TYPE"), annotation);
			final String loadRep = AnnotationUtil.testString(attrs.get("LOAD_REPLACEMENT"), annotation);
			if (evtnm != null)
				attributes.put("LOAD_EVENT", new String[]{evtnm});
			if (loadRep != null)
				attributes.put("LOAD_REPLACEMENT", new String[]{loadRep});
		}
		// keep the LOAD_EVENT and LOAD_REPLACEMENT above beside the LOAD_TYPE the overload adds
		attributes.putAll(processPropertyLoad((Class) info.getComponentDefinition().getImplementationClass(), prop, annot, type));
		return attributes;
	}

	/**
	 * Processes property load annotations with type-specific handling.
	 *
	 * This method determines the load type for a property based on various factors such as the component class, property
	 * name, and annotation attributes.
	 *
	 * @param compClz class of the component to which property belongs.
	 * @param prop    name of the property.
	 * @param annot   the annotation associated with the property.
	 * @param type    the explicitly specified load type, if any.
	 * @return a map of annotation attributes that can be loaded with properly set LOAD_TYPE.
	 */
	private static Map<String, String[]> processPropertyLoad(Class<?> compClz, String prop, Annotation annot, String type) {
		Map<String, String[]> attributes = new HashMap<>(annot.getAttributes());
		if (Strings.isBlank(type) && ObjectMappers.isPropertyLoadStringType(compClz, prop)) {
			type = "java.lang.String";
		}

		if (!Strings.isBlank(type)) {
			attributes.put("LOAD_TYPE", new String[]{type});
		}
		return attributes;
	}

	/**
	 * get the {@link Annotation} that has "ZKBIND" scope
	 *
	 * @param info current {@link ComponentInfo}
	 * @param attr attribute name
	 * @return the {@link Annotation} that has "ZKBIND" scope
	 */
	private static Annotation getSystemAnnotation(ComponentInfo info, String attr) {
		final AnnotationMap annoMap = info.getComponentDefinition().getAnnotationMap();
		if (annoMap != null && !annoMap.isEmpty()) {
			Collection<Annotation> annos = annoMap.getAnnotations(attr, "ZKBIND");
			if (annos.isEmpty()) {
				annos = annoMap.getAnnotations("ZKBIND$" + attr, "ZKBIND");
			}

			if (annos == null || annos.isEmpty())
				return null;

			return getActivatedAnnotation(annos);
		}
		return null;
	}

	private static Annotation getActivatedAnnotation(Collection<Annotation> annos) {
		if (annos instanceof List) {
			return ((List<Annotation>) annos).get(annos.size() - 1);
		} else {
			final Iterator<Annotation> it = annos.iterator();
			Annotation anno = it.next();
			while (it.hasNext()) {
				anno = it.next();
			}
			return anno;
		}
	}

	/**
	 * Process ZkInfo nodes within a component context.
	 * This method handles switch-case rendering or iterates through child node infos.
	 *
	 * @param out            the StringBuilder used to construct the widget representation
	 * @param childInfo      the zk child info to be processed
	 * @param comp           the parent component in the current context
	 * @param replaceableText holds the current replaceable text to be processed
	 * @param depends        a set of dependency strings that may be updated during processing
	 */
	private static void processZkInfoNodes(StringBuilder out, ZkInfo childInfo, Component comp, ReplaceableText replaceableText, Set<String> depends) {
		if (childInfo.withSwitch()) {
			processSwitch(out, childInfo, comp, replaceableText, depends);
		} else {
			for (NodeInfo info : childInfo.getChildren()) {
				processNode(out, info, comp, replaceableText, depends);
			}
		}
	}

	/**
	 * Processing the switch element and its case elements
	 *
	 * @param out            the StringBuilder used to construct the widget representation
	 * @param switchInfo     NodeInfo object that describes the switch element
	 * @param parent         parent component
	 * @param replaceableText holds the current replaceable text to be processed
	 * @param depends        Set of dependent resources for client rendering
	 */
	private static void processSwitch(StringBuilder out, ZkInfo switchInfo, Component parent, ReplaceableText replaceableText, Set<String> depends) {
		Page page = parent.getPage();
		if (!switchInfo.getChildren().isEmpty()) {
			Object switchCond = switchInfo.resolveSwitch(page, parent);
			for (NodeInfo nodeInfo: switchInfo.getChildren()) {
				ZkInfo caseInfo = (ZkInfo) nodeInfo;
				ForEach forEach = caseInfo.resolveForEach(page, parent);
				if (forEach == null) {
					if (isEffective(caseInfo, page, parent)) {
						if (isCaseMatched(caseInfo, page, parent, switchCond)) {
							processZkInfoNodes(out, caseInfo, parent, replaceableText, depends);
							return; // only the first matching case (or the default) is rendered
						}
					}
				} else {
					while (forEach.next()) {
						if (isEffective(caseInfo, page, parent)) {
							if (isCaseMatched(caseInfo, page, parent, switchCond)) {
								processZkInfoNodes(out, caseInfo, parent, replaceableText, depends);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * process natives and their childrens
	 *
	 * @param out            the StringBuilder used to construct the widget representation
	 * @param nativeInfo     the information nativeInfo for the component
	 * @param comp           the widget instance to be converted
	 * @param replaceableText holds the current replaceable text to be processed
	 * @param depends        a set of dependencies for the widget
	 * @param rt		     replace text
	 */
	private static void processNativeInfoNodes(StringBuilder out, NativeInfo nativeInfo, Component comp, ReplaceableText replaceableText, Set<String> depends, String rt) {
		Optional<Property> idProp = nativeInfo.getProperties().stream()
				.filter(e -> "id".equals(e.getName()))
				.findFirst();
		if (idProp.isPresent()) {
			out.append("id:'");
			Property id = idProp.get();
			if (id.isEffective(comp))
				out.append(Encode.forJavaScript((String) Classes.coerce(String.class, id.getValue(comp))));
			out.append("',");
		}

		StringBuffer prologSb = new StringBuffer(128);
		getNativeFirstHalf(prologSb, comp, nativeInfo);
		out.append("prolog:'");
		if (rt != null)
			out.append(Encode.forJavaScript(rt));
		out.append(Encode.forJavaScript(prologSb.toString()));

		out.append("',epilog:'");
		StringBuffer epilogSb = new StringBuffer(128);
		getNativeSecondHalf(epilogSb, comp, nativeInfo);
		out.append(Encode.forJavaScript(epilogSb.toString()));

		out.append("'},[");
		Iterator<NodeInfo> infoIterator = nativeInfo.getChildren().iterator();
		while (infoIterator.hasNext()) {
			NodeInfo info = infoIterator.next();
			if (info instanceof TextInfo) {
				continue; // text nodes are not rendered as child widgets
			}
			processNode(out, info, comp, replaceableText, depends);
		}
	}

	/**
	 * Output the contents of the native component to a StringBuffer
	 *
	 * @param sb       target
	 * @param comp     parent component
	 * @param children list of children to be processed
	 */
	private static final void getNativeContent(StringBuffer sb, Component comp, List<NodeInfo> children) {
		for (NodeInfo meta : children) {
			if (meta instanceof NativeInfo) {
				NativeInfo childInfo = (NativeInfo) meta;
				Page page = comp.getPage();
				ForEach forEach = childInfo.resolveForEach(page, comp);
				if (forEach == null) {
					if (childInfo.isEffective(comp)) {
						getNativeFirstHalf(sb, comp, childInfo);
						getNativeSecondHalf(sb, comp, childInfo);
					}
				} else {
					while (forEach.next()) {
						if (childInfo.isEffective(comp)) {
							getNativeFirstHalf(sb, comp, childInfo);
							getNativeSecondHalf(sb, comp, childInfo);
						}
					}
				}
			} else if (meta instanceof TextInfo) {
				String s = ((TextInfo) meta).getValue(comp);
				if (s != null)
					_nativeHelper.appendText(sb, s);
			} else if (meta instanceof ZkInfo) {
				ZkInfo zkInfo = (ZkInfo) meta;
				if (zkInfo.withSwitch()) {
					throw new UnsupportedOperationException("<zk switch> in native not allowed yet");
				}
				Page page = comp.getPage();
				ForEach forEach = zkInfo.resolveForEach(page, comp);
				if (forEach == null) {
					if (isEffective(zkInfo, page, comp)) {
						getNativeContent(sb, comp, zkInfo.getChildren());
					}
				} else {
					while (forEach.next()) {
						if (isEffective(zkInfo, page, comp)) {
							getNativeContent(sb, comp, zkInfo.getChildren());
						}
					}
				}
			} else {
				throw new IllegalArgumentException("Not supported yet! [" + meta + "]");
			}
		}
	}

	/**
	 * get the first half of the content of the natives and their children
	 *
	 * @param sb         target
	 * @param comp       parent component
	 * @param nativeInfo the information nativeInfo for the component
	 */
	private static final void getNativeFirstHalf(StringBuffer sb, Component comp, NativeInfo nativeInfo) {
		_nativeHelper.getFirstHalf(sb, nativeInfo.getTag(), evalProperties(comp, nativeInfo.getProperties().stream().filter(e -> !"id".equals(e.getName())).collect(Collectors.toList())),
				nativeInfo.getDeclaredNamespaces());
		List<NodeInfo> prokids = nativeInfo.getPrologChildren();
		if (!prokids.isEmpty())
			getNativeContent(sb, comp, prokids);

		final NativeInfo splitInfo = nativeInfo.getSplitChild();
		if (splitInfo != null && splitInfo.isEffective(comp))
			getNativeFirstHalf(sb, comp, splitInfo);
	}

	/**
	 * get the second half of the content of the natives and their children
	 *
	 * @param sb         target
	 * @param comp       parent component
	 * @param nativeInfo the information nativeInfo for the component
	 */
	private static final void getNativeSecondHalf(StringBuffer sb, Component comp, NativeInfo nativeInfo) {
		final NativeInfo splitInfo = nativeInfo.getSplitChild();
		if (splitInfo != null && splitInfo.isEffective(comp))
			getNativeSecondHalf(sb, comp, splitInfo);

		final List<NodeInfo> epikids = nativeInfo.getEpilogChildren();
		if (!epikids.isEmpty())
			getNativeContent(sb, comp, epikids);

		_nativeHelper.getSecondHalf(sb, nativeInfo.getTag());
	}

	/**
	 * create a map for native properties of key and value pairs
	 *
	 * @param comp  parent component
	 * @param props list of properties
	 */
	private static final Map<String, Object> evalProperties(Component comp, List<Property> props) {
		if (props == null || props.isEmpty())
			return Collections.emptyMap();

		final Map<String, Object> map = new LinkedHashMap<String, Object>(props.size() * 2);
		for (Property prop : props) {
			if (prop.isEffective(comp))
				map.put(prop.getName(), Classes.coerce(String.class, prop.getValue(comp)));
		}
		return map;
	}

	/**
	 * Get the case elements that are validated for switch condition
	 *
	 * @param caseInfo   NodeInfo object that describes the case element
	 * @param page       page that the case element belongs to
	 * @param parent     parent component
	 * @param switchCond switch condition for validating the matched case element
	 */
	private static boolean isCaseMatched(final ZkInfo caseInfo, Page page, Component parent, Object switchCond) {
		if (!caseInfo.withCase()) {
			return true; //default is always true
		}

		final Object[] caseValues = caseInfo.resolveCase(page, parent);
		for (Object caseValue : caseValues) {
			if (caseValue instanceof String && switchCond instanceof String) { //match a string enclosed in slashes
				final String casev = (String) caseValue;
				final int len = casev.length();
				if (len >= 2 && casev.charAt(0) == '/' && casev.charAt(len - 1) == '/') {
					final Pattern pattern = Pattern.compile(casev.substring(1, len - 1));
					final java.util.regex.Matcher matcher = pattern.matcher((String) switchCond);
					if (matcher.matches()) {
						return true; //matched
					}
					continue; //try next case
				}
			}
			//match everything else by Objects#equals
			if (Objects.equals(switchCond, caseValue)) {
				return true; //matched
			}
		}
		return false; //not matched
	}

	/**
	 * Process zhtml components and their child elements.
	 * This method handles the rendering of zhtml components, including their properties and child nodes.
	 *
	 * @param out            the StringBuilder used to construct the widget representation
	 * @param renderer       the renderer for the component's properties
	 * @param childInfo      descriptor information for the target child zul componentInfo
	 * @param comp           the widget instance to be converted
	 * @param replaceableText holds the current replaceable text to be processed
	 * @param depends        a set of strings for tracking dependencies
	 * @param childInfoClass class of the target child zul component
	 */
	private static void processZhtmlNodes(StringBuilder out, JsContentRenderer renderer, ComponentInfo childInfo, Component comp, ReplaceableText replaceableText,
										  Set<String> depends, Class childInfoClass) {
		Iterator<NodeInfo> infoIterator = childInfo.getChildren().iterator();
		renderProperties(renderer, childInfo, comp, childInfoClass);
		ComponentDefinition compDef = childInfo.getComponentDefinition();
		depends.add("zhtml");
		out.append("['");
		out.append(compDef.newInstance(comp.getPage(), null).getWidgetClass());
		out.append("',{prolog:'");
		String tagName = compDef.getName();
		out.append("<").append(tagName);
		Map<String, Object> properties = evalProperties(comp, childInfo.getProperties());
		properties.remove("id");
		for (Iterator it = properties.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry me = (Map.Entry) it.next();
			if (! "textContent".equals(me.getKey())) { // textContent is rendered as the tag body
				Object v = me.getValue();
				if (v instanceof DeferredValue)
					v = ((DeferredValue) v).getValue();
				out.append(" ").append(me.getKey()).append("=\"").append(Encode.forHtmlAttribute(Objects.toString(v))).append("\"");
			}
		}
		boolean isOrphanTag = HTMLs.isOrphanTag(tagName);
		if (isOrphanTag)
			out.append("/");
		out.append(">");
		Object textContent = properties.get("textContent");
		if (textContent != null) {
			out.append(Encode.forHtml((String) textContent));
		}
		out.append("',epilog:'");
		if (!isOrphanTag)
			out.append("</").append(tagName).append(">");
		out.append("',");
		out.append(renderer.getBuffer().toString());
		out.append("},[");
		while (infoIterator.hasNext()) {
			NodeInfo info = infoIterator.next();
			processNode(out, info, comp, replaceableText, depends);
		}
	}

	/**
	 * Holds the replaceable text of the previously processed component.
	 */
	private static class ReplaceableText {
		private String text;
	}

	/**
	 * Process one NodeInfo node (ComponentInfo, ZkInfo, NativeInfo, ShadowInfo, TemplateInfo)
	 *
	 * @param out            the StringBuilder used to construct the widget representation
	 * @param currentInfo    NodeInfo represent for each node
	 * @param comp           parent component
	 * @param replaceableText holds the current replaceable text to be processed
	 * @param depends        a set of strings for tracking dependencies
	 */
	private static void processNode(StringBuilder out, NodeInfo currentInfo, Component comp,
										  ReplaceableText replaceableText, Set<String> depends) {
		String rt = null;
		ConditionImpl condition = null;
		if(currentInfo instanceof ComponentInfo) {
			final ComponentInfo componentInfo = (ComponentInfo) currentInfo;
			condition = componentInfo.getCondition();
			final NodeInfo parent = currentInfo.getParent();
			if (((parent instanceof TemplateInfo) || ( parent instanceof ComponentInfo
					&& ((ComponentInfo) parent).getComponentDefinition().isBlankPreserved()) || comp instanceof ShadowElement)
					&& (!(comp instanceof MeshElement))) {
				rt = replaceableText.text;
			}
			replaceableText.text = componentInfo.getReplaceableText();
			if (replaceableText.text != null) return;
		}

		int order = ComponentRedraws.beforeRedraw(false);
		String extra;
		try {
			if (order < 0) {
				out.append('[');
			} else if (order > 0) {
				out.append(',');
			}
			Optional<Property> moldProp = Optional.empty();
			JsContentRenderer renderer = new JsContentRenderer();
			if (currentInfo instanceof ZkInfo) {
				ZkInfo info = (ZkInfo) currentInfo;
				ForEach forEach = info.resolveForEach(comp.getPage(), comp);
				out.append("['clientbind.ZkInfo',{");
				out.append("},[");
				if (forEach == null) {
					if (isEffective(info, comp.getPage(), comp))
						processZkInfoNodes(out, info, comp, replaceableText, depends);
				} else {
					while (forEach.next()) {
						if (isEffective(info, comp.getPage(), comp)) {
							processZkInfoNodes(out, info, comp, replaceableText, depends);
						}
					}
				}
			} else if (currentInfo instanceof NativeInfo) {
				final NativeInfo nativeInfo = (NativeInfo) currentInfo;
				out.append("['");
				out.append("zk.Native");
				out.append("',{");
				processNativeInfoNodes(out, nativeInfo, comp, replaceableText, depends, rt);
			} else if (currentInfo instanceof ComponentInfo) {
				final ComponentInfo cmpInfo = (ComponentInfo) currentInfo;
				final ComponentDefinition compDef = cmpInfo.getComponentDefinition();
				final Class clz;
				try {
					clz = compDef.resolveImplementationClass(comp.getPage(), null);
				} catch (ClassNotFoundException e) {
					throw UiException.Aide.wrap(e);
				}
				if (AbstractTag.class.isAssignableFrom(clz)) {
					processZhtmlNodes(out, renderer, cmpInfo, comp, replaceableText, depends, clz);
				} else {
					final boolean isTextClass = Text.class.isAssignableFrom(clz);

					String pkg, wgtcls;
					if (isTextClass) {
						pkg = "zhtml";
						wgtcls = "zhtml.Text";
					} else {

						moldProp = cmpInfo.getProperties().stream().filter(property ->
								"mold".equals(property.getName())
						).findFirst();
						if (moldProp.isPresent()) {
							wgtcls = compDef.getWidgetClass(comp, (String) moldProp.get().getValue(comp)); //consider mold
						} else {
							Component target = comp;
							if (target instanceof ShadowElement) {
								while (((ShadowElement) target).getShadowHost() == null) {
									target = target.getParent();
								}
								target = ((ShadowElement) target).getShadowHost();
							}
							// items of a listbox in select mold use the select mold too
							if (target instanceof Listbox && "select".equals(target.getMold()) && (Listitem.class.isAssignableFrom(clz) || Listgroup.class.isAssignableFrom(clz))) {
								wgtcls = compDef.getWidgetClass(target, "select");
								moldProp = Optional.of(new Property(null, "mold", "select", null));
							} else {
								wgtcls = compDef.getDefaultWidgetClass(comp);
							}
						}

						pkg = wgtcls.substring(0, wgtcls.lastIndexOf("."));
					}

					AnnotationMap annotationMap = cmpInfo.getAnnotationMap();
					if (annotationMap != null) {
						Component parent = comp;
						Composer composer = null;
						while (parent != null) {
							composer = Components.getComposer(parent);
							if (composer instanceof ClientBindComposer) {
								break;
							}
							if (parent instanceof ShadowElement) {
								Component sHost = ((ShadowElement) parent).getShadowHost();
								if (sHost != null) {
									parent = sHost;
								} else {
									parent = parent.getParent();
								}
							} else {
								parent = parent.getParent();
							}
						}
						if (composer instanceof ClientBindComposer) { // not the topmost one's other composer
							for (String prop : annotationMap.getAnnotatedProperties()) {
								if ("model".equals(prop) || "children".equals(prop)) {
									Collection<Annotation> annotations = annotationMap.getAnnotations(prop);
									for (Annotation annot : annotations) {
										String name = annot.getName();
										if ("bind".equals(name) || "load".equals(name) || "init".equals(name)) {
											((ClientBindComposer) composer)
													.handleModel(new HashMap<>(), comp, annot.getAttribute("value"), null);
										}
									}
								}
							}
						}
					}
					Iterator<NodeInfo> infoIterator = currentInfo.getChildren().iterator();
					renderProperties(renderer, cmpInfo, comp, clz);
					Map<String, Object> attributes = new HashMap<>();
					for (NodeInfo node : currentInfo.getChildren()) {
						if (node instanceof AttributesInfo) {
							attributes.putAll(((AttributesInfo) node).getAttrs());
						}
					}
					if (!attributes.isEmpty()) {
						renderer.render("attributes", attributes);
					}
					if (rt != null) {
						renderer.render("prolog", rt);
					}

					if (condition != null) {
						if (condition.isIf()) {
							renderer.render("if", condition.getIf().getRawValue());
						}
						if (condition.isUnless()) {
							renderer.render("unless", condition.getUnless().getRawValue());
						}
					}

					depends.add(pkg);
					out.append("['");
					out.append(wgtcls);
					out.append("',{");

					out.append(renderer.getBuffer().toString());
					out.append("},[");
					while (infoIterator.hasNext()) {
						NodeInfo childNode = infoIterator.next();
						if (childNode instanceof AttributesInfo) continue;
						processNode(out, childNode, comp, replaceableText, depends);
					}
				}
			} else if (currentInfo instanceof ShadowInfo) {
				final ShadowInfo shadowInfo = (ShadowInfo) currentInfo;
				final ComponentDefinition componentDefinition = shadowInfo.getComponentDefinition();
				final String shadowName = componentDefinition.getName();
				out.append("['clientbind." + shadowName.substring(0, 1).toUpperCase() + shadowName.substring(1) + "Info',{");
				shadowInfo.getProperties().forEach(property -> {
					Object value = property.getValue(comp);
					renderer.render(property.getName(), value == null ? property.getRawValue() : value);
				});
				AnnotationMap annotationMap = shadowInfo.getAnnotationMap();
				if (annotationMap != null) {
					Map<String, Object> allBindings = new LinkedHashMap<String, Object>();
					annotationMap.getAnnotatedProperties().forEach(property -> {
						annotationMap.getAnnotations(property).forEach(annotation -> {
							if ("forEach".equals(shadowName) && "items".equals(property)) {
								Component parent = comp;
								Composer composer = null;
								while (parent != null) {
									composer = Components.getComposer(parent);
									if (composer instanceof ClientBindComposer) {
										break;
									}
									if (parent instanceof ShadowElement) {
										Component sHost = ((ShadowElement) parent).getShadowHost();
										if (sHost != null) {
											parent = sHost;
										} else {
											parent = parent.getParent();
										}
									} else {
										parent = parent.getParent();
									}
								}
								if (composer != null) {
									((ClientBindComposer) composer).handleModel(new HashMap<>(), comp, annotation.getAttribute("value"), null);
								}
							}
							String name = annotation.getName();
							boolean isInitSave;
							if("bind".equals(name)) {
								ClientBindComposer.processPropertyBinding(allBindings, property, "save", annotation.getAttributes(), true);
								ClientBindComposer.processPropertyBinding(allBindings, property, "load",
										processPropertyLoad((Class) shadowInfo.getComponentDefinition().getImplementationClass(), property, annotation, null), true);
							} else {
								isInitSave = "init".equals(name) || "save".equals(name);
								if("load".equals(name)) {
									ClientBindComposer.processPropertyBinding(allBindings, property, name,
											processPropertyLoad((Class) shadowInfo.getComponentDefinition().getImplementationClass(), property, annotation, null), true);
								} else {
									ClientBindComposer.processPropertyBinding(allBindings, property, name, annotation.getAttributes(), isInitSave);
								}
							}
						});
					});
					for (Map.Entry me : allBindings.entrySet()) {
						renderer.render("'" + me.getKey() + "'", me.getValue());
					}
				}
				out.append(renderer.getBuffer().toString());
				out.append("},[");
				Iterator<NodeInfo> infoIterator = currentInfo.getChildren().iterator();
				while (infoIterator.hasNext()) {
					NodeInfo childNode = infoIterator.next();
					processNode(out, childNode, comp, replaceableText, depends);
				}
			} else if (currentInfo instanceof TemplateInfo) {

				TemplateInfo templateInfo = (TemplateInfo) currentInfo;
				final String src = templateInfo.getSrc(comp);
				out.append("['clientbind.TemplateInfo',{");
				renderer.render("name", Encode.forJavaScript(templateInfo.getName()));
				Map<String, ExValue> parameters = templateInfo.getParameters();
				if (parameters != null) {
					parameters.forEach((key, value) -> {
						renderer.render(key, value.toString());
					});
				}

				out.append(renderer.getBuffer().toString());
				out.append("},[");

				if (!Strings.isBlank(src)) {
					PageDefinition templatePageDefinition = Executions.getCurrent().getPageDefinition(src);
					Iterator<NodeInfo> iterator = templatePageDefinition.getChildren().iterator();
					while (iterator.hasNext()) {
						NodeInfo info = iterator.next();
						processNode(out, info, comp, replaceableText, depends);
					}
				} else {
					Iterator<NodeInfo> infoIterator = currentInfo.getChildren().iterator();
					while (infoIterator.hasNext()) {
						NodeInfo info = infoIterator.next();
						processNode(out, info, comp, replaceableText, depends);
					}
				}

			} else if (currentInfo instanceof AttributesInfo) {
				// do nothing
			} else {
				throw new IllegalArgumentException("Not supported yet! [" + currentInfo + "]");
			}
			out.append(']');

			String mold = moldProp.isPresent() ? (String) moldProp.get().getValue(comp) : DEFAULT;
			if (!DEFAULT.equals(mold)) {
				out.append(",'");
				out.append(mold);
				out.append('\'');
			}
			out.append(']');
		} finally {
			extra = ComponentRedraws.afterRedraw();
		}
		if (order < 0) {
			if (!extra.isEmpty()) {
				out.append(",0,null,'");
				out.append(Encode.forJavaScript(extra));
				out.append('\'');
			}
			out.append(']');
		}

	}

}
