/* Stand-in for the host framework's DefaultStepModel: a plain replacement written from its callers. */
package org.zkoss.zkmax.zul;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;

/** Steps kept in a {@link ListModelList} (so their changes fire list data events) and an active index. */
public class DefaultStepModel<T> implements StepModel<T>, Serializable {
	private final ListModelList<T> _steps;
	private int _activeIndex;

	public DefaultStepModel() {
		this(null);
	}

	/** The active index starts at 0 when there are steps, else -1. */
	public DefaultStepModel(Collection<T> steps) {
		_steps = steps == null ? new ListModelList<>() : new ListModelList<>(steps);
		_activeIndex = _steps.isEmpty() ? -1 : 0;
	}

	public ListModel<T> getSteps() {
		return _steps;
	}

	public int getActiveIndex() {
		return _activeIndex;
	}

	/** The active step is the selected one of the steps, so their data listeners hear of it. */
	public void setActiveIndex(int index) {
		_activeIndex = index;
		_steps.setSelection(index < 0 ? Collections.emptySet() : Collections.singleton(_steps.get(index)));
	}
}
