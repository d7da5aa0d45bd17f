/* Stand-in for the host framework's ComponentDefinition: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.sys.ComponentCtrl;

/**
 * What a page element name stands for: its implementation class, its widget class (per mold), whether it keeps
 * blank text, and the data-binding system annotations ({@code ZKBIND}) of its properties. The definitions are read
 * from {@code definitions.txt} beside this class.
 */
public class ComponentDefinition implements Serializable {
	private static final Map<String, ComponentDefinition> DEFS = load();

	private final String _name, _clsName, _widgetClass;
	private final Map<String, String> _moldWidgetClasses = new HashMap<>();
	private final AnnotationMap _annots = new AnnotationMap();
	private boolean _blankPreserved, _shadow;

	public ComponentDefinition(String name, String clsName, String widgetClass) {
		_name = name;
		_clsName = clsName;
		_widgetClass = widgetClass;
	}

	/** The definition of that element name, or null. */
	public static ComponentDefinition lookup(String name) {
		return DEFS.get(name);
	}

	public String getName() {
		return _name;
	}

	public Object getImplementationClass() {
		try {
			return resolveImplementationClass(null, null);
		} catch (ClassNotFoundException e) {
			throw UiException.Aide.wrap(e);
		}
	}

	public Class<?> resolveImplementationClass(Page page, String clsName) throws ClassNotFoundException {
		return Class.forName(clsName != null ? clsName : _clsName, true, Thread.currentThread().getContextClassLoader());
	}

	public String getWidgetClass(Component comp, String mold) {
		return _moldWidgetClasses.getOrDefault(mold, _widgetClass);
	}

	public String getDefaultWidgetClass(Component comp) {
		return _widgetClass;
	}

	public boolean isBlankPreserved() {
		return _blankPreserved;
	}

	/** Whether it defines a shadow element (e.g. apply, forEach). */
	public boolean isShadowElement() {
		return _shadow;
	}


	/** The system annotations of its properties. */
	public AnnotationMap getAnnotationMap() {
		return _annots;
	}

	public Component newInstance(Page page, String clsName) {
		try {
			Component comp = (Component) resolveImplementationClass(page, clsName).getDeclaredConstructor().newInstance();
			((ComponentCtrl) comp).setDefinition(this);
			return comp;
		} catch (Exception e) {
			throw UiException.Aide.wrap(e);
		}
	}

	/**
	 * Reads the lines {@code name class widgetClass [mold=widgetClass] [blank] [shadow]
	 * [prop:KEY=value;KEY=value]}.
	 */
	private static Map<String, ComponentDefinition> load() {
		Map<String, ComponentDefinition> defs = new LinkedHashMap<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				ComponentDefinition.class.getResourceAsStream("definitions.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] tokens = line.trim().split("\\s+");
				if (tokens.length < 3 || tokens[0].startsWith("#"))
					continue;
				ComponentDefinition def = new ComponentDefinition(tokens[0], tokens[1], tokens[2]);
				for (int i = 3; i < tokens.length; i++) {
					String token = tokens[i];
					int colon = token.indexOf(':');
					if ("blank".equals(token)) {
						def._blankPreserved = true;
					} else if ("shadow".equals(token)) {
						def._shadow = true;
					} else if (colon > 0) {
						Map<String, String[]> attrs = new LinkedHashMap<>();
						for (String attr : token.substring(colon + 1).split(";")) {
							int eq = attr.indexOf('=');
							attrs.put(attr.substring(0, eq), new String[] {attr.substring(eq + 1)});
						}
						def._annots.addAnnotation(token.substring(0, colon), new Annotation("ZKBIND", attrs, null));
					} else {
						int eq = token.indexOf('=');
						def._moldWidgetClasses.put(token.substring(0, eq), token.substring(eq + 1));
					}
				}
				defs.put(def._name, def);
			}
		} catch (Exception e) {
			throw UiException.Aide.wrap(e);
		}
		return defs;
	}
}
