/* Stand-in for the host framework's Native: a plain replacement written from its callers. */
package org.zkoss.zk.ui.ext;

import java.util.Collection;
import java.util.Map;

/** A component that stands for a native (HTML) element. */
public interface Native {
	/** Writes native elements as HTML text. */
	interface Helper {
		void getFirstHalf(StringBuffer sb, String tag, Map<String, ?> props, Collection<String> namespaces);

		void getSecondHalf(StringBuffer sb, String tag);

		void appendText(StringBuffer sb, String text);
	}
}
