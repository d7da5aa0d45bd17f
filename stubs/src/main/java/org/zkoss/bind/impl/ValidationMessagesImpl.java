/* Stand-in for the host framework's ValidationMessagesImpl: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.zk.ui.Component;

/**
 * The messages of failed validations, in the order they were added. A component is matched by its uuid, so a
 * stand-in for a client-only widget matches the widget; a null attribute matches every attribute.
 */
public class ValidationMessagesImpl implements ValidationMessages, Serializable {
	private final List<Entry> _entries = new ArrayList<>();

	public String[] getMessages() {
		List<String> all = new ArrayList<>();
		for (Entry e : _entries)
			all.addAll(Arrays.asList(e.messages));
		return all.toArray(new String[0]);
	}

	public String[] getMessages(Component comp, String attr) {
		List<String> found = new ArrayList<>();
		for (Entry e : _entries)
			if (e.matches(comp, attr))
				found.addAll(Arrays.asList(e.messages));
		return found.toArray(new String[0]);
	}

	public void clearMessages(Component comp, String attr) {
		_entries.removeIf(e -> e.matches(comp, attr));
	}

	public void addMessages(Component comp, String attr, String key, String[] messages) {
		_entries.add(new Entry(comp, attr, key, messages));
	}

	public void clearAllMessages() {
		_entries.clear();
	}

	private static class Entry implements Serializable {
		final Component comp;
		final String attr, key;
		final String[] messages;

		Entry(Component comp, String attr, String key, String[] messages) {
			this.comp = comp;
			this.attr = attr;
			this.key = key;
			this.messages = messages != null ? messages : new String[0];
		}

		boolean matches(Component c, String a) {
			return c != null && (c == comp || c.getUuid().equals(comp.getUuid()))
					&& (a == null || Objects.equals(a, attr));
		}
	}
}
