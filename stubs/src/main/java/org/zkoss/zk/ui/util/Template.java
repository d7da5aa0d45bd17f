/* Stand-in for the host framework's Template: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

/** A named template of a component. */
public interface Template {
}
