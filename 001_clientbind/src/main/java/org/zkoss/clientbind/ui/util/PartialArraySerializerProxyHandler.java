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

class PartialArraySerializerProxyHandler implements MethodHandler {
	private ClientBindComposer _owner;
	private JsonSerializer<?> _origin;
	public PartialArraySerializerProxyHandler(JsonSerializer<?> arraySerializer, ClientBindComposer owner) {
		_origin = arraySerializer;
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
					Object value = args[0];
					g.writeStartObject();
					if (Executions.getCurrent().removeAttribute("$IGNORE_FIRST_LIST_ID$") == null) { //skip only first List
						String encoded = _owner.getBeanUid(value);
						_owner.setCachedBeanById(encoded, value);
						g.writeStringField("$id$", encoded); 
					}
					g.writeFieldName("$lc$");
					Class<?> bean_cls = args[0].getClass();
					boolean isArray = bean_cls.isArray();

					args[0] = _owner.getPartialFromModel(args[0], 0);

					if (isArray && (args[0] instanceof Collection)) {
						Collection c = (Collection)args[0];
						args[0] = c.toArray((Object[]) Array.newInstance(bean_cls.getComponentType(), 0));
					}


					method.invoke(_origin, args);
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
