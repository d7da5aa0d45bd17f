/* Stand-in for the host framework's ListDataEvent: a plain replacement written from its callers. */
package org.zkoss.zul.event;

import org.zkoss.zul.ListModel;

/** Tells a list model's listeners what changed: the type and the affected index range (-1 when not one range). */
public class ListDataEvent {
	public static final int CONTENTS_CHANGED = 0;
	public static final int INTERVAL_ADDED = 1;
	public static final int INTERVAL_REMOVED = 2;
	public static final int SELECTION_CHANGED = 3;

	private final ListModel<?> _model;
	private final int _type;
	private final int _index0;
	private final int _index1;

	public ListDataEvent(ListModel<?> model, int type, int index0, int index1) {
		_model = model;
		_type = type;
		_index0 = index0;
		_index1 = index1;
	}

	public ListModel<?> getModel() {
		return _model;
	}

	public int getType() {
		return _type;
	}

	public int getIndex0() {
		return _index0;
	}

	public int getIndex1() {
		return _index1;
	}
}
