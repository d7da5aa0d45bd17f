/* Stand-in for the host framework's Binder: a plain replacement written from its callers. */
package org.zkoss.bind;

import java.util.Map;

import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.zk.ui.Component;

/** Binds a view (a component) to a view model: inits it, runs its commands and tells about changed properties. */
public interface Binder {
	Component getView();

	Object getViewModel();

	BindEvaluatorX getEvaluatorX();

	/** Sets the view and view model up and runs the view model's @Init methods with initArgs. */
	void init(Component view, Object viewModel, Map<String, Object> initArgs);

	/** Runs the view model's @Command methods of that name with the arguments. */
	void sendCommand(String command, Map<String, Object> args);

	/** Tells that a property of base (or base itself, with "." or "*") has changed. */
	void notifyChange(Object base, String prop);

	String getQueueName();

	String getQueueScope();

	ValidationMessages getValidationMessages();

	void setValidationMessages(ValidationMessages messages);
}
