/* Stand-in for the host framework's GsonConverter: a plain replacement written from its callers. */
package org.zkoss.zkmax.bind;

import java.io.Serializable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.json.JSONValue;
import org.zkoss.zk.ui.Component;

/**
 * Converts a bean to its JSON text and back with Gson: to the bean side, a JSON text (or a JSON object or array
 * from the client) becomes plain Java values (maps, lists, numbers as Long or Double, strings, booleans).
 */
public class GsonConverter implements Converter<Object, Object, Component>, Serializable {
	private static final Gson GSON = new GsonBuilder().serializeNulls()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	public Object coerceToUi(Object beanProp, Component component, BindContext ctx) {
		return GSON.toJson(beanProp);
	}

	public Object coerceToBean(Object compAttr, Component component, BindContext ctx) {
		if (compAttr == null)
			return null;
		String json = compAttr instanceof String ? (String) compAttr : JSONValue.toJSONString(compAttr);
		return GSON.fromJson(json, Object.class);
	}
}
