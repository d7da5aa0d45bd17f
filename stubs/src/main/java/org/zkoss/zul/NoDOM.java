/* Stand-in for the host framework's NoDOM: a plain replacement written from its callers. */
package org.zkoss.zul;

import org.zkoss.zul.impl.XulElement;

/** A component with no DOM element of its own. */
public class NoDOM extends XulElement {
}
