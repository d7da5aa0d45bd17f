/* Stand-in for the host framework's SystemException: a plain replacement written from its callers. */
package org.zkoss.lang;

import java.lang.reflect.InvocationTargetException;

public class SystemException extends RuntimeException {
	public SystemException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}

	/** Wraps a throwable into an unchecked exception. */
	public static class Aide {
		public static RuntimeException wrap(Throwable t) {
			return wrap(t, null);
		}

		/**
		 * Unwraps InvocationTargetException causes; returns the throwable itself if it is
		 * a RuntimeException and no message is given, else a SystemException wrapping it.
		 */
		public static RuntimeException wrap(Throwable t, String msg) {
			while (t instanceof InvocationTargetException && t.getCause() != null)
				t = t.getCause();
			if (t instanceof RuntimeException && msg == null)
				return (RuntimeException) t;
			return msg == null ? new SystemException(t) : new SystemException(msg, t);
		}
	}
}
