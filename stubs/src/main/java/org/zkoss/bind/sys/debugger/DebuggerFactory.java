/* Stand-in for the host framework's DebuggerFactory: a plain replacement written from its callers. */
package org.zkoss.bind.sys.debugger;

/** The binding debugger's factory. The stand-in has no debugger. */
public abstract class DebuggerFactory {
	/** The factory in use: none (null), as the stand-in has no debugger. */
	public static DebuggerFactory getInstance() {
		return null;
	}

	public abstract BindingAnnotationInfoChecker getAnnotationInfoChecker();
}
