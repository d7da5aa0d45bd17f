/* Stand-in for the host framework's BindContext: a plain replacement written from its callers. */
package org.zkoss.bind;

import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/** What a binding step runs with: the binder, the component, the command, the event and the converter arguments. */
public interface BindContext {
	Binder getBinder();

	Component getComponent();

	String getCommandName();

	Event getTriggerEvent();

	boolean isSave();

	Map<String, Object> getConverterArgs();

	Object getConverterArg(String key);
}
