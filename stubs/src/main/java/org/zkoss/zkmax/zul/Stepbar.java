/* Stand-in for the host framework's Stepbar: a plain replacement written from its callers. */
package org.zkoss.zkmax.zul;

import org.zkoss.zul.impl.XulElement;

/** A bar of steps over a step model. */
public class Stepbar extends XulElement {
}
