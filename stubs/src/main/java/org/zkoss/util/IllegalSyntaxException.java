/* Stand-in for the host framework's IllegalSyntaxException: a plain replacement written from its callers. */
package org.zkoss.util;

public class IllegalSyntaxException extends RuntimeException {
	public IllegalSyntaxException(String msg) {
		super(msg);
	}
}
