/* Stand-in for the host framework's Organigram: a plain replacement written from its callers. */
package org.zkoss.zkmax.zul;

import org.zkoss.zul.impl.XulElement;

/** An organization chart over a tree model. */
public class Organigram extends XulElement {
}
