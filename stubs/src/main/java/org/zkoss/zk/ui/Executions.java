/* Stand-in for the host framework's Executions: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

/** The execution being served by the current thread. */
public class Executions {
	private static final ThreadLocal<Execution> _current = new ThreadLocal<>();

	public static Execution getCurrent() {
		return _current.get();
	}

	/** Makes exec the current execution (null ends it); returns the previous one. */
	public static Execution setCurrent(Execution exec) {
		Execution old = _current.get();
		_current.set(exec);
		return old;
	}
}
