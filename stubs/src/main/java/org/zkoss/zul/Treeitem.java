/* Stand-in for the host framework's Treeitem: a plain replacement written from its callers. */
package org.zkoss.zul;

import org.zkoss.zul.impl.XulElement;

/** An item of a tree. */
public class Treeitem extends XulElement {
}
