/* Stand-in for the host framework's ValidationMessages: a plain replacement written from its callers. */
package org.zkoss.bind.sys;

import org.zkoss.zk.ui.Component;

/** The messages of failed validations, by component and attribute (the validated property). */
public interface ValidationMessages {
	/** All messages. */
	String[] getMessages();

	/** The messages of that component and attribute. */
	String[] getMessages(Component comp, String attr);

	void clearMessages(Component comp, String attr);

	void addMessages(Component comp, String attr, String key, String[] messages);

	void clearAllMessages();
}
