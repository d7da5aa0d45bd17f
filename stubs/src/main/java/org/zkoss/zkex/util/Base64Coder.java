/* Stand-in for the host framework's Base64Coder: a plain replacement written from its callers. */
package org.zkoss.zkex.util;

import java.util.Base64;

public class Base64Coder {
	/** Encodes bytes as MIME-style base64: lines of 76 characters separated by CRLF. */
	public static String encodeLines(byte[] bytes) {
		return Base64.getMimeEncoder().encodeToString(bytes);
	}
}
