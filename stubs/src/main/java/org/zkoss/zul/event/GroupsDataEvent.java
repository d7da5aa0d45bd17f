/* Stand-in for the host framework's GroupsDataEvent: a plain replacement written from its callers. */
package org.zkoss.zul.event;

import org.zkoss.zul.GroupsModel;

/** Tells a groups model's listeners that the model (its data or a group's open state) changed. */
public class GroupsDataEvent {
	private final GroupsModel<?, ?, ?> _model;

	public GroupsDataEvent(GroupsModel<?, ?, ?> model) {
		_model = model;
	}

	public GroupsModel<?, ?, ?> getModel() {
		return _model;
	}
}
