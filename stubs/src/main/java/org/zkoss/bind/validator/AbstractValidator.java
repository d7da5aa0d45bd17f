/* Stand-in for the host framework's AbstractValidator: a plain replacement written from its callers. */
package org.zkoss.bind.validator;

import org.zkoss.bind.ValidationContext;
import org.zkoss.bind.Validator;

/** A base of validators: a failure is reported with a message. */
public abstract class AbstractValidator implements Validator {
	protected void addInvalidMessage(ValidationContext ctx, String message) {
		addInvalidMessage(ctx, null, message);
	}

	protected void addInvalidMessage(ValidationContext ctx, String key, String message) {
		ctx.addInvalidMessages(key, new String[] {message});
	}
}
