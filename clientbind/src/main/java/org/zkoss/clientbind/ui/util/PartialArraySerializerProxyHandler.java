package org.zkoss.clientbind.ui.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;

import javassist.util.proxy.MethodHandler;

import org.zkoss.clientbind.ClientBindComposer;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.ListModel;

/**
 * A special handler to handle ZK client binding array bean serialization.
 * Overriding BeanSerializer of the java object. The method serialize will be
 * intercepted and allows the ClientBindComposer to substitute for the object
 * that should be serialized in the method call.
 */
@SuppressWarnings("rawtypes")
class PartialArraySerializerProxyHandler implements MethodHandler {
	private ClientBindComposer _owner;
	private JsonSerializer<?> _origin;
	public PartialArraySerializerProxyHandler(JsonSerializer<?> arraySerializer, ClientBindComposer owner) {
		_origin = arraySerializer;
		_owner = owner;
	}

	/**
	 * Only "serialize" is intercepted; every other method is passed straight to the original
	 * serializer.
	 */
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
					Object value = args[0];
					g.writeStartObject();
					// removeAttribute both reads and clears the flag, so only the next list skips
					// its "$id$"; lists after it get one again.
					if (Executions.getCurrent().removeAttribute("$IGNORE_FIRST_LIST_ID$") == null) { //skip only first List
						String encoded = _owner.getBeanUid(value);
						_owner.setCachedBeanById(encoded, value);
						g.writeStringField("$id$", encoded); 
					}
					// A value of -1 means no "$ts$" field is written.
					int totalSize = -1;
					g.writeFieldName("$lc$");
					Class<?> bean_cls = args[0].getClass();
					// Read before args[0] is replaced by the partial result, which may no longer
					// be an array.
					boolean isArray = bean_cls.isArray();

					args[0] = _owner.getPartialFromModel(args[0], 0);

					if (isArray && (args[0] instanceof Collection)) {
						Collection c = (Collection)args[0];
						// Turns the partial collection back into an array of the original
						// component type, so the original serializer still gets an array.
						args[0] = c.toArray((Object[]) Array.newInstance(bean_cls.getComponentType(), 0));
						// "$ts$" is written only when the data was cut short. For example, a
						// 100-element array whose partial result has 20 elements writes
						// "$ts$": 100.
						if (((Object[]) value).length > c.size()) {
							totalSize = ((Object[]) value).length;
						}
					}


					method.invoke(_origin, args);
					if (totalSize > -1) {
						g.writeNumberField("$ts$", totalSize);
					}
					g.writeEndObject();
				}
				// The output has already been written to the generator, so nothing is returned.
				return null;
			}
		} catch(Exception ex) {
			// Exceptions from reflection or writing are rethrown wrapped in a UiException.
			throw UiException.Aide.wrap(ex);
		}
		return method.invoke(_origin, args);
	}
	
}
