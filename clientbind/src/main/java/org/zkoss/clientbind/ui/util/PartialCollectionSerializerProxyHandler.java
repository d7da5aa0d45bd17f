package org.zkoss.clientbind.ui.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javassist.util.proxy.MethodHandler;

import org.zkoss.clientbind.ClientBindComposer;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.ListModel;

/**
 * A special handler to handle Collection serialization. Overriding
 * BeanSerializer of the java object. The method serialize will be intercepted
 * and allows the ClientBindComposer to substitute for the object that should be
 * serialized in the method call.
 */
@SuppressWarnings("rawtypes")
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
				if (args[0] instanceof ListModel) { // a ListModel is left to the original serializer
					method.invoke(_origin, args);
				} else {
					
					JsonGenerator g = (JsonGenerator) args[1];
					Collection<?> value = (Collection<?>) args[0];
					// The full size is taken before args[0] is replaced by the partial result.
					int totalSize = value.size();
					g.writeStartObject();
					if (Executions.getCurrent().removeAttribute("$IGNORE_FIRST_LIST_ID$") == null) { //skip only first List
						String encoded = _owner.getBeanUid(value);
						_owner.setCachedBeanById(encoded, value);
						g.writeStringField("$id$", encoded); 
					}
					g.writeFieldName("$lc$");
					// Checked on the original value, because the partial result need not be a Set.
					boolean isSet = args[0] instanceof Set;
					args[0] = _owner.getPartialFromModel(args[0], 0);
					Collection<?> partial = (Collection<?>) args[0];
					g.writeStartArray();
					for (Object data : partial) {
						// A map entry is written as an object with "key" and "value", and the key
						// is always turned into a string.
						if (data instanceof Map.Entry) { // for Map
							g.writeStartObject();
							Map.Entry me = (Map.Entry) data;
							g.writeStringField("key", String.valueOf(me.getKey()));
							g.writeObjectField("value", me.getValue());
							g.writeEndObject();
						} else {
							g.writeObject(data);
						}
					}
					g.writeEndArray();
					if (isSet) {
						g.writeStringField("$set$", "true");
					}
					// "$ts$" is written only when the partial result is smaller. For example, 50
					// elements cut to 10 writes "$ts$": 50.
					if (totalSize > partial.size()) {
						g.writeNumberField("$ts$", totalSize);
					}
					g.writeEndObject();
				}
				// The JSON has already been written to the generator, so serialize returns
				// nothing.
				return null;
			}
		} catch(Exception ex) {
			throw UiException.Aide.wrap(ex);
		}
		// Calls other than serialize are passed straight to the original serializer.
		return method.invoke(_origin, args);
	}
	
}
