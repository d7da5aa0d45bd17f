/* Stand-in for the host framework's PropertyNotWritableException: a plain replacement written from its callers. */
package org.zkoss.zel;

/** An expression's property cannot be set. */
public class PropertyNotWritableException extends RuntimeException {
	public PropertyNotWritableException(String message) {
		super(message);
	}

	public PropertyNotWritableException(String message, Throwable cause) {
		super(message, cause);
	}
}
