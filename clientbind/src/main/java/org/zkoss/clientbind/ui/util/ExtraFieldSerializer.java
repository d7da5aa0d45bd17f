package org.zkoss.clientbind.ui.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializer;
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;

import java.beans.Introspector;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.BindUtils;
import org.zkoss.bind.annotation.DependsOn;
import org.zkoss.clientbind.ClientBindComposer;

/**
 * Wraps Jackson's bean serializer: a bean is written with its "$id$" first (and cached in the owner composer
 * under it), then its properties. The bean's {@code @DependsOn} getters are recorded in the owner's dependsOnMap,
 * and a null date property keeps its wrapped shape.
 * <p>
 * Jackson's contextual copies (by filter, object id, ignored or included properties) stay wrappers with the same
 * owner. An unwrapped bean and a bean written as an array have no object of their own to carry "$id$", so those
 * copies are Jackson's.
 * </p>
 */
@SuppressWarnings("serial")
public class ExtraFieldSerializer extends BeanSerializer {
	ClientBindComposer<?> owner;

	public ExtraFieldSerializer(BeanSerializerBase src) {
		super(src);
	}

	private ExtraFieldSerializer wrap(BeanSerializerBase src) {
		ExtraFieldSerializer s = new ExtraFieldSerializer(src);
		s.owner = owner;
		return s;
	}

	@Override
	public void resolve(SerializerProvider provider) throws JsonMappingException {
		// a null property is written by its declared type (a null date keeps its wrapper shape)
		int filteredCount = _filteredProps == null ? 0 : _filteredProps.length;
		for (int i = 0; i < _props.length; i++) {
			BeanPropertyWriter prop = _props[i];
			if (!prop.willSuppressNulls() && !prop.hasNullSerializer()) {
				JsonSerializer<Object> nullSer = new NullSerializer(prop.getType().getRawClass());
				prop.assignNullSerializer(nullSer);
				if (i < filteredCount && _filteredProps[i] != null && !_filteredProps[i].hasNullSerializer()) {
					_filteredProps[i].assignNullSerializer(nullSer);
				}
			}
		}
		super.resolve(provider);
	}

	@Override
	protected void serializeFields(Object bean, JsonGenerator gen, SerializerProvider provider) throws IOException {
		writeExtraFields(bean, gen);
		super.serializeFields(bean, gen, provider);
	}

	@Override
	protected void serializeFieldsFiltered(Object bean, JsonGenerator gen, SerializerProvider provider)
			throws IOException {
		writeExtraFields(bean, gen);
		super.serializeFieldsFiltered(bean, gen, provider);
	}

	/** Writes "$id$", caches the bean under it and records the bean's @DependsOn getters. */
	private void writeExtraFields(Object bean, JsonGenerator gen) throws IOException {
		String beanUid = owner.getBeanUid(bean);
		owner.setCachedBeanById(beanUid, bean);
		gen.writeStringField(ClientBindComposer.BEAN_UID, beanUid);

		// a getter getFullName with @DependsOn({"firstName", "lastName"}) gives
		// firstName -> {fullName} and lastName -> {fullName}
		for (Method method : BindUtils.getViewModelClass(bean).getMethods()) {
			DependsOn dependsOn = method.getAnnotation(DependsOn.class);
			String name = method.getName();
			if (dependsOn == null || !(name.startsWith("get") || name.startsWith("is"))) {
				continue;
			}
			String prop = Introspector.decapitalize(name.substring(name.startsWith("is") ? 2 : 3));
			Map<String, Set<String>> dependsOnInfo = owner.dependsOnMap.computeIfAbsent(beanUid, k -> new HashMap<>());
			for (String dependency : dependsOn.value()) {
				dependsOnInfo.computeIfAbsent(dependency, k -> new HashSet<>()).add(prop);
			}
		}
	}

	@Override
	public BeanSerializerBase withObjectIdWriter(ObjectIdWriter objectIdWriter) {
		return wrap(super.withObjectIdWriter(objectIdWriter));
	}

	@Override
	public BeanSerializerBase withFilterId(Object filterId) {
		return wrap(super.withFilterId(filterId));
	}

	@Override
	protected BeanSerializerBase withByNameInclusion(Set<String> toIgnore, Set<String> toInclude) {
		return wrap(super.withByNameInclusion(toIgnore, toInclude));
	}

	@Override
	protected BeanSerializerBase withProperties(BeanPropertyWriter[] properties,
			BeanPropertyWriter[] filteredProperties) {
		return wrap(super.withProperties(properties, filteredProperties));
	}

	@Override
	public JsonSerializer<?> withIgnoredProperties(Set<String> toIgnore) {
		return wrap((BeanSerializerBase) super.withIgnoredProperties(toIgnore));
	}

	/** Writes a null value of a property by the property's declared type. */
	private static class NullSerializer extends JsonSerializer<Object> {
		private final Class<?> _type;

		NullSerializer(Class<?> type) {
			_type = type;
		}

		@Override
		public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			ObjectMappers.serializeNULLObject(_type, gen);
		}
	}
}
