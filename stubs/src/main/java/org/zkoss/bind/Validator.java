/* Stand-in for the host framework's Validator: a plain replacement written from its callers. */
package org.zkoss.bind;

/** Checks a value to be saved; a failure marks the context invalid (with messages). */
public interface Validator {
	void validate(ValidationContext ctx);
}
