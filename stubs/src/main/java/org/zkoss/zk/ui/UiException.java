/* Stand-in for the host framework's UiException: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

public class UiException extends RuntimeException {
	public UiException(String msg) {
		super(msg);
	}

	public UiException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public UiException(Throwable cause) {
		super(cause);
	}

	/** Wraps a throwable into a UiException unless it is already an unchecked exception. */
	public static class Aide {
		public static RuntimeException wrap(Throwable t) {
			return wrap(t, null);
		}

		public static RuntimeException wrap(Throwable t, String msg) {
			while (t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null)
				t = t.getCause();
			if (t instanceof RuntimeException && msg == null)
				return (RuntimeException) t;
			return msg == null ? new UiException(t) : new UiException(msg, t);
		}
	}
}
