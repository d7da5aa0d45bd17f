/* Stand-in for the host framework's BindingAnnotationInfoChecker: a plain replacement written from its callers. */
package org.zkoss.bind.sys.debugger;

import org.zkoss.zk.ui.Component;

/** Checks the binding annotations of a component (for a debugger). */
public interface BindingAnnotationInfoChecker {
	void checkViewModel(Component comp);

	void checkBinder(Component comp);

	void checkValidationMessages(Component comp);
}
