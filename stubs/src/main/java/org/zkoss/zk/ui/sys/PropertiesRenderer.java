/* Stand-in for the host framework's PropertiesRenderer: a plain replacement written from its callers. */
package org.zkoss.zk.ui.sys;

import java.io.IOException;

import org.zkoss.zk.ui.Component;

/**
 * Renders extra properties of every component at redraw. Renderers are registered with the library property
 * {@code org.zkoss.zk.ui.sys.PropertiesRenderer.class} (class names, comma separated), read from the
 * {@code metainfo/zk/config.xml} resources on the class path.
 */
public interface PropertiesRenderer {
	void renderProperties(Component comp, ContentRenderer renderer) throws IOException;
}
