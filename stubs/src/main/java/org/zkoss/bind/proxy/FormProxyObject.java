/* Stand-in for the host framework's FormProxyObject: a plain replacement written from its callers. */
package org.zkoss.bind.proxy;

import org.zkoss.bind.BindContext;

/** A form's copy of a bean: values set on it wait until they are submitted to the bean (the origin). */
public interface FormProxyObject {
	Object getOriginObject();

	/** Writes the values set on the form to the origin, through its setters. */
	void submitToOrigin(BindContext ctx);

	/** Drops the values set on the form, so it shows the origin's again. */
	void resetFromOrigin();

	/** Whether a value set on the form differs from the origin's. */
	boolean isFormDirty();
}
