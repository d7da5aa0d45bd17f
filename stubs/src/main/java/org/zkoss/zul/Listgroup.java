/* Stand-in for the host framework's Listgroup: a plain replacement written from its callers. */
package org.zkoss.zul;

/** The head row of a group of a listbox. */
public class Listgroup extends Listitem {
}
