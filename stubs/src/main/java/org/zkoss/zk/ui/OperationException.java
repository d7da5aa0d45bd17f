/* Stand-in for the host framework's OperationException: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

public class OperationException extends UiException {
	public OperationException(String msg) {
		super(msg);
	}

	public OperationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
