/* Stand-in for the host framework's AbstractTag: a plain replacement written from its callers. */
package org.zkoss.zhtml.impl;

import org.zkoss.zk.ui.AbstractComponent;

/** The base of the HTML tag components. */
public abstract class AbstractTag extends AbstractComponent {
}
