/* Stand-in for the host framework's ListSubModel: a plain replacement written from its callers. */
package org.zkoss.zul;

/** A model that gives the part of itself matching a value (auto-complete). */
public interface ListSubModel<E> {
	/** At most nRows (no limit when negative) elements matching value. */
	ListModel<E> getSubModel(Object value, int nRows);
}
