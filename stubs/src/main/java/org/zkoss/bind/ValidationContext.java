/* Stand-in for the host framework's ValidationContext: a plain replacement written from its callers. */
package org.zkoss.bind;

import java.util.Map;
import java.util.Set;

/** What a validator checks: the property to be saved (with its new value) and the validator's arguments. */
public interface ValidationContext {
	/** The property being validated; its value is the one to be saved. */
	Property getProperty();

	/** The property being validated and the others validated with it (e.g. the other fields of a form). */
	Set<Property> getProperties();

	BindContext getBindContext();

	/** The validator's argument of that name (evaluated), or null. */
	Object getValidatorArg(String key);

	Map<String, Object> getValidatorArgs();

	boolean isValid();

	void setInvalid();

	/** Marks the context invalid and adds messages under the key (may be null). */
	void addInvalidMessages(String key, String[] messages);
}
