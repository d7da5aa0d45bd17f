package org.zkoss.clientbind.ui.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

import javassist.util.proxy.MethodHandler;

import org.zkoss.clientbind.ClientBindComposer;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.ListModel;

class PartialCollectionSerializerProxyHandler implements MethodHandler {
	private ClientBindComposer _owner;
	private JsonSerializer<?> _origin;
	public PartialCollectionSerializerProxyHandler(JsonSerializer<?> collectionSerializer, ClientBindComposer owner) {
		_origin = collectionSerializer;
		_owner = owner;
	}
	@Override
	public Object invoke(Object self, Method method, Method proceed, Object[] args)
			throws Exception {
		try {
			String method_name = method.getName();
			if (method_name.equals("serialize")) {
				if (args[0] instanceof ListModel) {
					method.invoke(_origin, args);
				} else {
					
					JsonGenerator g = (JsonGenerator) args[1];
					Collection<?> value = (Collection<?>) args[0];
					g.writeStartObject();
					if (Executions.getCurrent().removeAttribute("$IGNORE_FIRST_LIST_ID$") == null) { //skip only first List
						String encoded = _owner.getBeanUid(value);
						_owner.setCachedBeanById(encoded, value);
						g.writeStringField("$id$", encoded); 
					}
					g.writeFieldName("$lc$");
					boolean isSet = args[0] instanceof Set;
					args[0] = _owner.getPartialFromModel(args[0], 0);
					method.invoke(_origin, args);
					if (isSet) {
						g.writeStringField("$set$", "true");
					}
					g.writeEndObject();
				}
				return null;
			}
		} catch(Exception ex) {
			throw UiException.Aide.wrap(ex);
		}
		return method.invoke(_origin, args);
	}
	
}
