/* Part of the stand-in for the host framework's binding: a global command published on a binder queue. */
package org.zkoss.bind.impl;

import java.util.Map;

import org.zkoss.zk.ui.event.Event;

/** Asks every binder on the queue to run its view model's {@code @GlobalCommand} methods of that name. */
public class GlobalCommandEvent extends Event {
	private final String _command;
	private final Map<String, Object> _args;

	public GlobalCommandEvent(String command, Map<String, Object> args) {
		super("onGlobalCommand");
		_command = command;
		_args = args;
	}

	public String getCommand() {
		return _command;
	}

	public Map<String, Object> getArgs() {
		return _args;
	}
}
