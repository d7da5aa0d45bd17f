/* Stand-in for the host framework's ConditionImpl: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

import java.io.Serializable;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.xel.ExValue;

/** An {@code if} / {@code unless} pair of expressions. */
public class ConditionImpl implements Condition, Serializable {
	private final ExValue _if, _unless;

	/** Null when neither is given. */
	public static ConditionImpl getInstance(String ifc, String unless) {
		return ifc == null && unless == null ? null : new ConditionImpl(ifc, unless);
	}

	public ConditionImpl(String ifc, String unless) {
		_if = ifc != null ? new ExValue(ifc, Boolean.class) : null;
		_unless = unless != null ? new ExValue(unless, Boolean.class) : null;
	}

	public boolean isIf() {
		return _if != null;
	}

	public ExValue getIf() {
		return _if;
	}

	public boolean isUnless() {
		return _unless != null;
	}

	public ExValue getUnless() {
		return _unless;
	}

	public boolean isEffective(Component comp) {
		return (_if == null || Boolean.TRUE.equals(_if.getValue(comp)))
				&& (_unless == null || !Boolean.TRUE.equals(_unless.getValue(comp)));
	}

	public boolean isEffective(Page page) {
		return (_if == null || Boolean.TRUE.equals(_if.getValue(page)))
				&& (_unless == null || !Boolean.TRUE.equals(_unless.getValue(page)));
	}
}
