/*
 * Turns a client-sent JSON object into a bean, preferring the instance a ClientBindComposer
 * already caches under the object's "$id$" value and otherwise using the parent Gson conversion.
 */
package org.zkoss.clientbind.ui;

import org.zkoss.bind.BindContext;
import org.zkoss.clientbind.ClientBindComposer;
import org.zkoss.json.JSONObject;
import org.zkoss.lang.Strings;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.util.Composer;

public class GsonConverter extends org.zkoss.zkmax.bind.GsonConverter{
	@Override
	public Object coerceToBean(Object compAttr, Component comp, BindContext ctx){
		if(compAttr != null){
			Composer composer = Components.getComposer(comp);
			// Other composers or non-JSON values skip the cache.
			if(composer instanceof ClientBindComposer && compAttr instanceof JSONObject){
				ClientBindComposer bindComposer = (ClientBindComposer) composer;
				// reuse the bean already cached by the composer for this id
				String id = (String) ((JSONObject) compAttr).get("$id$");
				if(!Strings.isEmpty(id)){
					Object ref = bindComposer.getCachedBeanById(id);
					if(ref != null){
						return ref;
					}
				}
			}
		}
		// Null input, empty ids and cache misses all end here.
		return  super.coerceToBean(compAttr, comp, ctx);
	}
}
