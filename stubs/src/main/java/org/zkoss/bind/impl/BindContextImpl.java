/* Stand-in for the host framework's BindContextImpl: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.util.Collections;
import java.util.Map;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Binder;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/** A binding step's context; it has no converter arguments unless a subclass gives them. */
public class BindContextImpl implements BindContext {
	private final Binder _binder;
	private final Object _binding;
	private final boolean _save;
	private final String _command;
	private final Component _comp;
	private final Event _event;

	public BindContextImpl(Binder binder, Object binding, boolean save, String command, Component comp, Event evt) {
		_binder = binder;
		_binding = binding;
		_save = save;
		_command = command;
		_comp = comp;
		_event = evt;
	}

	public Binder getBinder() {
		return _binder;
	}

	/** The binding this step runs for (e.g. the save binding a validator checks), or null. */
	public Object getBinding() {
		return _binding;
	}

	public Component getComponent() {
		return _comp;
	}

	public String getCommandName() {
		return _command;
	}

	public Event getTriggerEvent() {
		return _event;
	}

	public boolean isSave() {
		return _save;
	}

	public Map<String, Object> getConverterArgs() {
		return Collections.emptyMap();
	}

	public Object getConverterArg(String key) {
		return getConverterArgs().get(key);
	}
}
