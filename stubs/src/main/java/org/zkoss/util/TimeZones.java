/* Stand-in for the host framework's TimeZones: a plain replacement written from its callers. */
package org.zkoss.util;

import java.util.TimeZone;

public class TimeZones {
	/** The time zone of the current request: here, the default time zone. */
	public static TimeZone getCurrent() {
		return TimeZone.getDefault();
	}
}
