/* Stand-in for the host framework's AnnotationUtil: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.util.IllegalSyntaxException;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.ComponentDefinition;
import org.zkoss.zk.ui.sys.ComponentCtrl;

public class AnnotationUtil {
	private static final String SYSTEM_ANNOTATION = "ZKBIND";

	/** The properties the page annotated on the component (its definition's system annotations not included). */
	public static List<String> getNonSystemProperties(Component comp) {
		return new ArrayList<>(((ComponentCtrl) comp).getAnnotationMap().getAnnotatedProperties());
	}

	/** The last system ({@code ZKBIND}) annotation of the property in the component's definition, or null. */
	public static Annotation getSystemAnnotation(ComponentCtrl comp, String prop) {
		ComponentDefinition def = comp.getDefinition();
		if (def == null)
			return null;
		Annotation last = null;
		for (Annotation annot : def.getAnnotationMap().getAnnotations(prop, SYSTEM_ANNOTATION))
			last = annot;
		return last;
	}

	/** The only value of an annotation attribute; null when there is none. */
	public static String testString(String[] values, Annotation annot) {
		if (values == null || values.length == 0)
			return null;
		if (values.length > 1)
			throw new IllegalSyntaxException(MiscUtil.formatLocationMessage(
					"Allow only one value in " + annot + ", but found " + String.join(",", values), annot));
		return values[0];
	}
}
