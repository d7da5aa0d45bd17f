/* Part of the stand-in of the host framework's page elements: what component and shadow elements share. */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.util.ConditionImpl;
import org.zkoss.zk.ui.util.ForEach;
import org.zkoss.zk.xel.ExValue;

/** An element created from a definition: its properties, annotations, condition and forEach. */
abstract class ElementInfo extends NodeInfo {
	private final ComponentDefinition _def;
	private final List<Property> _props = new ArrayList<>();
	private final AnnotationMap _annots = new AnnotationMap();
	private ConditionImpl _cond;
	private ExValue _forEach;

	ElementInfo(ComponentDefinition def) {
		_def = def;
	}

	public ComponentDefinition getComponentDefinition() {
		return _def;
	}

	public List<Property> getProperties() {
		return _props;
	}

	public void addProperty(String name, String value, ConditionImpl cond) {
		_props.add(new Property(this, name, value, cond));
	}

	/** The annotations of the element's properties, or null when there are none. */
	public AnnotationMap getAnnotationMap() {
		return _annots.isEmpty() ? null : _annots;
	}

	public void addAnnotation(String propName, Annotation annot) {
		_annots.addAnnotation(propName, annot);
	}

	public ConditionImpl getCondition() {
		return _cond;
	}

	public void setCondition(ConditionImpl cond) {
		_cond = cond;
	}

	public void setForEach(String forEach) {
		_forEach = forEach != null ? new ExValue(forEach, Object.class) : null;
	}

	public boolean isEffective(Component comp) {
		return _cond == null || _cond.isEffective(comp);
	}

	/** The iteration of its forEach, or null when it has none. */
	public ForEach resolveForEach(Page page, Component comp) {
		return _forEach == null ? null
				: ForEach.getInstance(page, comp, comp != null ? _forEach.getValue(comp) : _forEach.getValue(page));
	}
}
