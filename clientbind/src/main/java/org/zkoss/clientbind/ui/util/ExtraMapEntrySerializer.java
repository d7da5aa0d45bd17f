/*
 * Extends Jackson's map serializer so that every map is written as an object whose first field is
 * its cached id, followed by its entries. Jackson reconfigures map serializers by copying them, so
 * each with-method is overridden to build its copy through private constructors that carry owner
 * over from the source. The owner is assigned by whoever builds the first instance; all copies
 * then share it.
 */
package org.zkoss.clientbind.ui.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.MapSerializer;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.zkoss.clientbind.ClientBindComposer;

/**
 * Wraps Jackson's map serializer: a map is written with its "$id$" first (and cached in the owner composer under
 * it, like a bean), then its entries. Jackson's contextual copies stay wrappers with the same owner.
 */
@SuppressWarnings("serial")
public class ExtraMapEntrySerializer extends MapSerializer {
	/**
	 * The public constructor does not set this field, so it must be assigned before serialize
	 * runs, because serialize dereferences it.
	 */
	ClientBindComposer<?> owner;

	/**
	 * A copy of src, as Jackson's factory builds it (not yet bound to a property).
	 */
	public ExtraMapEntrySerializer(MapSerializer src) {
		// Passing null for the property and for the ignored and included sets gives an unbound
		// copy that filters no names; the key and content serializers are taken from src.
		super(src, null, src.getKeySerializer(), src.getContentSerializer(), null, null);
	}

	private ExtraMapEntrySerializer(ExtraMapEntrySerializer src, BeanProperty property,
			JsonSerializer<?> keySerializer, JsonSerializer<?> valueSerializer, Set<String> ignored,
			Set<String> included) {
		super(src, property, keySerializer, valueSerializer, ignored, included);
		// Each private constructor copies owner from src, which is why the with-methods use these
		// constructors rather than MapSerializer's own.
		owner = src.owner;
	}

	private ExtraMapEntrySerializer(ExtraMapEntrySerializer src, TypeSerializer vts, Object suppressableValue,
			boolean suppressNulls) {
		super(src, vts, suppressableValue, suppressNulls);
		owner = src.owner;
	}

	private ExtraMapEntrySerializer(ExtraMapEntrySerializer src, Object filterId, boolean sortKeys) {
		super(src, filterId, sortKeys);
		owner = src.owner;
	}

	@Override
	public void serialize(Map<?, ?> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// serializeWithoutTypeInfo writes only the entries, so the object braces are written here
		// and the id field comes before the first entry.
		gen.writeStartObject(value);
		String beanUid = owner.getBeanUid(value);
		owner.setCachedBeanById(beanUid, value);
		gen.writeStringField(ClientBindComposer.BEAN_UID, beanUid);
		serializeWithoutTypeInfo(value, gen, provider);
		gen.writeEndObject();
	}

	@Override
	public MapSerializer _withValueTypeSerializer(TypeSerializer vts) {
		// An unchanged type serializer returns this instance instead of making a copy.
		if (_valueTypeSerializer == vts) {
			return this;
		}
		return new ExtraMapEntrySerializer(this, vts, _suppressableValue, _suppressNulls);
	}

	@Override
	public MapSerializer withResolved(BeanProperty property, JsonSerializer<?> keySerializer,
			JsonSerializer<?> valueSerializer, Set<String> ignored, Set<String> included, boolean sortKeys) {
		ExtraMapEntrySerializer ser = new ExtraMapEntrySerializer(this, property, keySerializer, valueSerializer,
				ignored, included);
		// The property constructor keeps src's key-sorting setting, so a second copy is made only
		// when the requested sortKeys differs; for example, a copy that does not sort, asked to
		// sort, goes through both constructors and keeps the current filter id.
		if (sortKeys != ser._sortKeys) {
			ser = new ExtraMapEntrySerializer(ser, _filterId, sortKeys);
		}
		return ser;
	}

	@Override
	public MapSerializer withFilterId(Object filterId) {
		if (_filterId == filterId) {
			return this;
		}
		return new ExtraMapEntrySerializer(this, filterId, _sortKeys);
	}

	@Override
	public MapSerializer withContentInclusion(Object suppressableValue, boolean suppressNulls) {
		// The suppressable value is compared by identity, so an equal but distinct object still
		// produces a new copy.
		if (suppressableValue == _suppressableValue && suppressNulls == _suppressNulls) {
			return this;
		}
		return new ExtraMapEntrySerializer(this, _valueTypeSerializer, suppressableValue, suppressNulls);
	}
}
