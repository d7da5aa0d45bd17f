/* Stand-in for the host framework's ForEach: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;

/**
 * Iterates a page element over the items of its {@code forEach}: each {@link #next()} sets the variable
 * {@code each} on the component (or the page); the old value is put back after the last item.
 */
public class ForEach {
	private final Component _comp;
	private final Page _page;
	private final Iterator<?> _it;
	private final Object _old;
	private boolean _done;

	/** Null when items is null. */
	public static ForEach getInstance(Page page, Component comp, Object items) {
		return items == null ? null : new ForEach(page, comp, items);
	}

	private ForEach(Page page, Component comp, Object items) {
		_comp = comp;
		_page = page;
		List<Object> list = new ArrayList<>();
		if (items instanceof Collection)
			list.addAll((Collection<?>) items);
		else if (items instanceof Map)
			list.addAll(((Map<?, ?>) items).entrySet());
		else if (items instanceof Object[])
			list.addAll(Arrays.asList((Object[]) items));
		else
			list.add(items);
		_it = list.iterator();
		_old = comp != null ? comp.getAttribute("each") : page.getAttribute("each");
	}

	public boolean next() {
		if (_it.hasNext()) {
			set(_it.next());
			return true;
		}
		if (!_done) {
			_done = true;
			set(_old);
		}
		return false;
	}

	private void set(Object each) {
		if (_comp != null) {
			if (each != null)
				_comp.setAttribute("each", each);
			else
				_comp.removeAttribute("each");
		} else {
			_page.setAttribute("each", each);
		}
	}
}
