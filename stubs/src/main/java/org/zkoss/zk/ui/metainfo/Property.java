/* Stand-in for the host framework's Property: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.io.Serializable;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.util.ConditionImpl;
import org.zkoss.zk.xel.ExValue;

/** A property of a page element: its name and value (a literal or an expression). */
public class Property implements Serializable {
	private final NodeInfo _owner;
	private final String _name;
	private final ExValue _value;
	private final ConditionImpl _cond;

	public Property(NodeInfo owner, String name, String value, ConditionImpl cond) {
		_owner = owner;
		_name = name;
		_value = new ExValue(value, Object.class);
		_cond = cond;
	}

	public String getName() {
		return _name;
	}

	public String getRawValue() {
		return _value.getRawValue();
	}

	public Object getValue(Component comp) {
		return _value.getValue(comp);
	}

	public boolean isEffective(Component comp) {
		return _cond == null || _cond.isEffective(comp);
	}

	/** Whether it is a property of a native element. */
	public boolean isNativeInfo() {
		return _owner instanceof NativeInfo;
	}
}
