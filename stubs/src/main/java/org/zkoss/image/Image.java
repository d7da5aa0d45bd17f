/* Stand-in for the host framework's Image: a plain replacement written from its callers. */
package org.zkoss.image;

import java.io.InputStream;

/** An image's content and format (e.g. "png"). */
public interface Image {
	boolean isBinary();

	byte[] getByteData();

	InputStream getStreamData();

	String getFormat();
}
