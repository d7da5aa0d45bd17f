/* Stand-in for the host framework's TemplateInfo: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zk.ui.util.TemplateCtrl;
import org.zkoss.zk.xel.ExValue;

/** A {@code <template>}: its name, its src (a page holding its content) and its other parameters. */
public class TemplateInfo extends NodeInfo {
	private final String _name;
	private final ExValue _src;
	private final Map<String, ExValue> _params = new LinkedHashMap<>();

	public TemplateInfo(String name, String src) {
		_name = name;
		_src = src != null ? new ExValue(src, String.class) : null;
	}

	public String getName() {
		return _name;
	}

	public String getSrc(Component comp) {
		return _src != null ? (String) _src.getValue(comp) : null;
	}

	/** Its other attributes, or null when there are none. */
	public Map<String, ExValue> getParameters() {
		return _params.isEmpty() ? null : _params;
	}

	public void addParameter(String name, String value) {
		_params.put(name, new ExValue(value, Object.class));
	}

	/** The template a component gets for this element. */
	public Template newTemplate() {
		return new TemplateImpl(this);
	}

	private static class TemplateImpl implements Template, TemplateCtrl, java.io.Serializable {
		private final TemplateInfo _info;

		TemplateImpl(TemplateInfo info) {
			_info = info;
		}

		public NodeInfo getMeta() {
			return _info;
		}
	}
}
