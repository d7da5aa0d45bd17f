/* Stand-in for the host framework's ZkInfo: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.util.Condition;
import org.zkoss.zk.ui.util.ConditionImpl;
import org.zkoss.zk.ui.util.ForEach;
import org.zkoss.zk.xel.ExValue;

/** A {@code <zk>} element: groups its children under forEach, if/unless, switch or case. */
public class ZkInfo extends NodeInfo implements Condition {
	private final ExValue _forEach, _switch;
	private final String _case;
	private final ConditionImpl _cond;

	public ZkInfo(String forEach, String ifc, String unless, String switchExpr, String caseValues) {
		_forEach = forEach != null ? new ExValue(forEach, Object.class) : null;
		_switch = switchExpr != null ? new ExValue(switchExpr, Object.class) : null;
		_case = caseValues;
		_cond = ConditionImpl.getInstance(ifc, unless);
	}

	public boolean withSwitch() {
		return _switch != null;
	}

	public boolean withCase() {
		return _case != null;
	}

	public Object resolveSwitch(Page page, Component comp) {
		return comp != null ? _switch.getValue(comp) : _switch.getValue(page);
	}

	/** The case values: the comma-separated texts, each evaluated when it is an expression. */
	public Object[] resolveCase(Page page, Component comp) {
		List<Object> vals = new ArrayList<>();
		for (String val : _case.split(",")) {
			ExValue exval = new ExValue(val.trim(), Object.class);
			vals.add(comp != null ? exval.getValue(comp) : exval.getValue(page));
		}
		return vals.toArray();
	}

	public ForEach resolveForEach(Page page, Component comp) {
		return _forEach == null ? null
				: ForEach.getInstance(page, comp, comp != null ? _forEach.getValue(comp) : _forEach.getValue(page));
	}

	public boolean isEffective(Component comp) {
		return _cond == null || _cond.isEffective(comp);
	}

	public boolean isEffective(Page page) {
		return _cond == null || _cond.isEffective(page);
	}
}
