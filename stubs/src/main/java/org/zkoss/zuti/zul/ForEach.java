/* Stand-in for the host framework's ForEach (shadow element): a plain replacement written from its callers. */
package org.zkoss.zuti.zul;

import java.util.HashMap;

import org.zkoss.zk.ui.HtmlShadowElement;
import org.zkoss.zk.ui.sys.PropertyAccess;

/**
 * The forEach shadow element: repeats its content for the items from index begin to end (inclusive), each
 * as the variable named var.
 */
public class ForEach extends HtmlShadowElement {
	/** How to read each declared property. */
	@SuppressWarnings("rawtypes")
	private static final HashMap<String, PropertyAccess> _properties = new HashMap<>();

	static {
		_properties.put("items", (PropertyAccess<Object>) comp -> ((ForEach) comp).getItems());
		_properties.put("var", (PropertyAccess<String>) comp -> ((ForEach) comp).getVar());
		_properties.put("begin", (PropertyAccess<Integer>) comp -> ((ForEach) comp).getBegin());
		_properties.put("end", (PropertyAccess<Integer>) comp -> ((ForEach) comp).getEnd());
	}

	private Object _items;
	private String _var = "each";
	private int _begin, _end = Integer.MAX_VALUE;

	public Object getItems() {
		return _items;
	}

	public void setItems(Object items) {
		_items = items;
	}

	public String getVar() {
		return _var;
	}

	public void setVar(String var) {
		_var = var == null || var.isEmpty() ? "each" : var;
	}

	public int getBegin() {
		return _begin;
	}

	public void setBegin(int begin) {
		_begin = begin;
	}

	/** The index of the last item (inclusive); Integer.MAX_VALUE for all. */
	public int getEnd() {
		return _end;
	}

	public void setEnd(int end) {
		_end = end;
	}
}
