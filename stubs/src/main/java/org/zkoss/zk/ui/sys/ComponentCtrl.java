/* Stand-in for the host framework's ComponentCtrl: a plain replacement written from its callers. */
package org.zkoss.zk.ui.sys;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.ShadowElement;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.AnnotationMap;
import org.zkoss.zk.ui.metainfo.ComponentDefinition;
import org.zkoss.zk.ui.util.Callback;

/** The host's side of a component: annotations, definition, shadow roots, forwards, callbacks and redraw. */
public interface ComponentCtrl {
	ComponentDefinition getDefinition();

	void setDefinition(ComponentDefinition def);

	/** The annotations the page gave this component (never null). */
	AnnotationMap getAnnotationMap();

	Collection<Annotation> getAnnotations(String propName);

	Collection<Annotation> getAnnotations(String propName, String annotName);

	/** The last annotation of that name on that property, or null. */
	Annotation getAnnotation(String propName, String annotName);

	List<ShadowElement> getShadowRoots();

	boolean addShadowRoot(ShadowElement shadow);

	Map<String, AbstractComponent.ForwardInfo> getForwards();

	void addCallback(String name, Callback callback);

	/** Writes the widget of this component and its children. */
	void redraw(Writer out) throws IOException;

	/** Renders this component's own properties. */
	void renderProperties(ContentRenderer renderer) throws IOException;
}
