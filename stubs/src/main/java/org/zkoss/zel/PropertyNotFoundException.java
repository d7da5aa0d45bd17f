/* Stand-in for the host framework's PropertyNotFoundException: a plain replacement written from its callers. */
package org.zkoss.zel;

/** An expression named a variable or property that cannot be resolved (or read through a null). */
public class PropertyNotFoundException extends RuntimeException {
	public PropertyNotFoundException(String message) {
		super(message);
	}

	public PropertyNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
