/* Stand-in for the host framework's Apply: a plain replacement written from its callers. */
package org.zkoss.zuti.zul;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.HtmlShadowElement;
import org.zkoss.zk.ui.ext.DynamicPropertied;
import org.zkoss.zk.ui.sys.PropertyAccess;

/**
 * The apply shadow element: applies a template (by name) or a page (templateURI) to its host; any other
 * attribute is kept as a dynamic property (the template's parameter).
 */
public class Apply extends HtmlShadowElement implements DynamicPropertied {
	/** How to read each declared property. */
	@SuppressWarnings("rawtypes")
	private static final HashMap<String, PropertyAccess> _properties = new HashMap<>();

	static {
		_properties.put("template", (PropertyAccess<String>) comp -> ((Apply) comp).getTemplate());
		_properties.put("templateURI", (PropertyAccess<String>) comp -> ((Apply) comp).getTemplateURI());
	}

	private String _template, _templateURI;
	private final HashMap<String, Object> _props = new LinkedHashMap<>();

	public String getTemplate() {
		return _template;
	}

	public void setTemplate(String template) {
		_template = template;
	}

	public String getTemplateURI() {
		return _templateURI;
	}

	public void setTemplateURI(String templateURI) {
		_templateURI = templateURI;
	}

	public Map<String, Object> getDynamicProperties() {
		return _props;
	}

	public void setDynamicProperty(String name, Object value) {
		_props.put(name, value);
	}
}
