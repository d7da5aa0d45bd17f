/* Stand-in for the host framework's ComponentRedraws: a plain replacement written from its callers. */
package org.zkoss.zk.ui.sys;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tracks the nesting of widgets being written, so each one knows whether it opens the output
 * ({@link #beforeRedraw} gives a negative order), is the first of its siblings (0) or follows one (&gt; 0).
 */
public class ComponentRedraws {
	private static final ThreadLocal<Deque<int[]>> _counts = ThreadLocal.withInitial(ArrayDeque::new);
	private static final ThreadLocal<Deque<Deque<int[]>>> _saved = ThreadLocal.withInitial(ArrayDeque::new);

	public static int beforeRedraw(boolean includingPage) {
		Deque<int[]> counts = _counts.get();
		int order = -1;
		if (!counts.isEmpty())
			order = counts.peek()[0]++;
		counts.push(new int[1]);
		return order;
	}

	/** Ends the widget begun by the last {@link #beforeRedraw}; returns the extra script it left (none here). */
	public static String afterRedraw() {
		_counts.get().pop();
		return "";
	}

	/** Starts a fresh, nested output (e.g. a template rendered during a redraw). */
	public static void saveStates() {
		_saved.get().push(_counts.get());
		_counts.set(new ArrayDeque<>());
	}

	public static void restoreStates() {
		_counts.set(_saved.get().pop());
	}
}
