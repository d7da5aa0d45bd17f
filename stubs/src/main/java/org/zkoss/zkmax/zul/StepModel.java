/* Stand-in for the host framework's StepModel: a plain replacement written from its callers. */
package org.zkoss.zkmax.zul;

import org.zkoss.zul.ListModel;

/** The steps of a step bar and the index of the active one. */
public interface StepModel<T> {
	ListModel<T> getSteps();

	int getActiveIndex();

	void setActiveIndex(int index);
}
