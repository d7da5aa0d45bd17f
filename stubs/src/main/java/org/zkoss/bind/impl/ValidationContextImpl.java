/* Stand-in for the host framework's ValidationContextImpl: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Property;
import org.zkoss.bind.ValidationContext;

/** What a validator checks; it gathers the messages of the failures, by key. */
public class ValidationContextImpl implements ValidationContext {
	private final BindContext _ctx;
	private final Property _property;
	private final Set<Property> _properties;
	private final Map<String, Object> _validatorArgs;
	private final Map<String, List<String>> _messages = new LinkedHashMap<>();
	private boolean _valid = true;

	/**
	 * @param properties the other properties validated with this one (e.g. of a form); may be null
	 * @param validatorArgs the validator's arguments, already evaluated; may be null
	 */
	public ValidationContextImpl(BindContext ctx, Property property, Set<Property> properties,
			Map<String, Object> validatorArgs) {
		_ctx = ctx;
		_property = property;
		_properties = new LinkedHashSet<>();
		_properties.add(property);
		if (properties != null)
			_properties.addAll(properties);
		_validatorArgs = validatorArgs != null ? validatorArgs : Collections.emptyMap();
	}

	public Property getProperty() {
		return _property;
	}

	public Set<Property> getProperties() {
		return _properties;
	}

	public BindContext getBindContext() {
		return _ctx;
	}

	public Object getValidatorArg(String key) {
		return _validatorArgs.get(key);
	}

	public Map<String, Object> getValidatorArgs() {
		return _validatorArgs;
	}

	public boolean isValid() {
		return _valid;
	}

	public void setInvalid() {
		_valid = false;
	}

	public void addInvalidMessages(String key, String[] messages) {
		_valid = false;
		List<String> list = _messages.computeIfAbsent(key, k -> new ArrayList<>());
		Collections.addAll(list, messages);
	}

	/** The messages added, by key (a null key for messages without one). */
	public Map<String, List<String>> getMessages() {
		return _messages;
	}
}
