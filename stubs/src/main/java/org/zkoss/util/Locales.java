/* Stand-in for the host framework's Locales: a plain replacement written from its callers. */
package org.zkoss.util;

import java.util.Locale;

public class Locales {
	/** The locale of the current request: here, the default locale. */
	public static Locale getCurrent() {
		return Locale.getDefault();
	}
}
