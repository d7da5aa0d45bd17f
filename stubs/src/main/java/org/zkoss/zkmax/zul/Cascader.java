/* Stand-in for the host framework's Cascader: a plain replacement written from its callers. */
package org.zkoss.zkmax.zul;

import org.zkoss.zul.impl.XulElement;

/** A cascading chooser over a tree model. */
public class Cascader extends XulElement {
}
