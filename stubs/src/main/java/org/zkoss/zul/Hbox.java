/* Stand-in for the host framework's Hbox: a plain replacement written from its callers. */
package org.zkoss.zul;

import org.zkoss.zul.impl.XulElement;

/** A horizontal box. */
public class Hbox extends XulElement {
}
