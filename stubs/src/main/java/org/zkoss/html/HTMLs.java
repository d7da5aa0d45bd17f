/* Stand-in for the host framework's HTMLs: a plain replacement written from its callers. */
package org.zkoss.html;

import java.util.Locale;
import java.util.Set;

public class HTMLs {
	private static final Set<String> ORPHAN_TAGS = Set.of("area", "base", "br", "col", "embed", "hr", "img",
			"input", "link", "meta", "param", "source", "track", "wbr");

	/** Whether tag is a void HTML element (one without a closing tag), case-insensitive. */
	public static boolean isOrphanTag(String tag) {
		return tag != null && ORPHAN_TAGS.contains(tag.toLowerCase(Locale.ROOT));
	}
}
