/* Stand-in for the host framework's SimpleBindXelContext: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import jakarta.el.FunctionMapper;

import org.zkoss.bind.Binder;
import org.zkoss.xel.VariableResolver;
import org.zkoss.xel.XelContext;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;

/**
 * Evaluates against self (a component): a name is "self", else an attribute of the component or of its ancestors
 * (shadow host, page, desktop), else "arg" (the execution's arguments), else what the given resolver (may be null)
 * gives.
 */
public class SimpleBindXelContext implements XelContext {
	private final Object _self;
	private final Binder _binder;
	private final VariableResolver _resolver;
	private final FunctionMapper _mapper;

	public SimpleBindXelContext(Object self, Binder binder, VariableResolver resolver, FunctionMapper mapper) {
		_self = self;
		_binder = binder;
		_resolver = resolver;
		_mapper = mapper;
	}

	public Binder getBinder() {
		return _binder;
	}

	public VariableResolver getVariableResolver() {
		return name -> {
			if ("self".equals(name))
				return _self;
			if (_self instanceof Component) {
				Object val = ((Component) _self).getAttribute(name, true);
				if (val != null)
					return val;
			}
			if ("arg".equals(name)) {
				Execution exec = Executions.getCurrent();
				return exec != null ? exec.getArg() : null;
			}
			return _resolver != null ? _resolver.resolveVariable(name) : null;
		};
	}

	public FunctionMapper getFunctionMapper() {
		return _mapper;
	}
}
