/* Stand-in for the host framework's Chosenbox: a plain replacement written from its callers. */
package org.zkoss.zkmax.zul;

import org.zkoss.zul.impl.XulElement;

/** A box choosing several items of a list model. */
public class Chosenbox extends XulElement {
}
