package org.zkoss.clientbind.ui.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.Proxy;

/**
 * Handles a javassist proxy of Jackson's deserializer of string collections: a collection written as an object
 * (the {"$id$": id, "$lc$": [...], ...} shape of the model and collection serializers) is read from its "$lc$"
 * array, and the rest of that object is skipped. Every other call goes to the original deserializer.
 */
class StringCollectionDeserializerProxyHandler implements MethodHandler {
	private final JsonDeserializer<?> _origin;

	StringCollectionDeserializerProxyHandler(JsonDeserializer<?> deserializer) {
		_origin = deserializer;
	}

	@Override
	public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
		String name = method.getName();
		if ("deserialize".equals(name) && args.length >= 2 && args[0] instanceof JsonParser
				&& ((JsonParser) args[0]).hasToken(JsonToken.START_OBJECT)) {
			JsonParser p = (JsonParser) args[0];
			// move to the value of "$lc$"
			JsonToken t = p.nextToken();
			while (t == JsonToken.FIELD_NAME) {
				String field = p.currentName();
				p.nextToken();
				if ("$lc$".equals(field)) {
					break;
				}
				p.skipChildren();
				t = p.nextToken();
			}
			Object result = call(method, args);
			// skip the fields after "$lc$", up to the end of the object
			if (t == JsonToken.FIELD_NAME) {
				while (p.nextToken() == JsonToken.FIELD_NAME) {
					p.nextToken();
					p.skipChildren();
				}
			}
			return result;
		}
		Object result = call(method, args);
		if ("createContextual".equals(name) && result != _origin && result instanceof JsonDeserializer) {
			// keep the "$lc$" handling on the contextual deserializer
			Object proxy = self.getClass().getDeclaredConstructor().newInstance();
			((Proxy) proxy).setHandler(new StringCollectionDeserializerProxyHandler((JsonDeserializer<?>) result));
			return proxy;
		}
		return result == _origin ? self : result;
	}

	private Object call(Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(_origin, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
