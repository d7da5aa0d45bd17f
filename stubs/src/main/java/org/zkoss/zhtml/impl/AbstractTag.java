/* Stand-in for the host framework's AbstractTag: a plain replacement written from its callers. */
package org.zkoss.zhtml.impl;

import org.zkoss.zul.impl.XulElement;

/** An HTML tag component: its definition's name is the tag, and it keeps the attributes it has no setter for. */
public class AbstractTag extends XulElement {
}
