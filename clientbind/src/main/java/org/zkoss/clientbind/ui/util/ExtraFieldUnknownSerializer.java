/*
 * Replaces Jackson's serializer for types with no serializable properties: such a value is written
 * as an object holding only its bean id, and it is registered in the composer's cache under that
 * id so that a later client message naming the id can find it.
 */
package org.zkoss.clientbind.ui.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.UnknownSerializer;

import java.io.IOException;

import org.zkoss.clientbind.ClientBindComposer;

/**
 * Writes a bean with no properties as {"$id$": id}, caching it in the composer under that id.
 */
@SuppressWarnings("serial")
public class ExtraFieldUnknownSerializer extends UnknownSerializer {
	private final ClientBindComposer<?> _owner;

	public ExtraFieldUnknownSerializer(Class<?> cls, ClientBindComposer<?> composer) {
		super(cls);
		_owner = composer;
	}

	@Override
	public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		String beanUid = _owner.getBeanUid(value);
		_owner.setCachedBeanById(beanUid, value);
		// Passing the value makes it the generator's current value for this object.
		gen.writeStartObject(value);
		gen.writeStringField(ClientBindComposer.BEAN_UID, beanUid);
		gen.writeEndObject();
	}
}
