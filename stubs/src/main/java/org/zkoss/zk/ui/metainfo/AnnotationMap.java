/* Stand-in for the host framework's AnnotationMap: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** The annotations of properties, in the order they were declared. */
public class AnnotationMap implements Serializable {
	private final Map<String, List<Annotation>> _annots = new LinkedHashMap<>();

	public void addAnnotation(String propName, Annotation annot) {
		_annots.computeIfAbsent(propName, k -> new ArrayList<>()).add(annot);
	}

	/** Adds all annotations of another map. */
	public void addAll(AnnotationMap src) {
		src._annots.forEach((prop, annots) -> annots.forEach(annot -> addAnnotation(prop, annot)));
	}

	public boolean isEmpty() {
		return _annots.isEmpty();
	}

	public Set<String> getAnnotatedProperties() {
		return Collections.unmodifiableSet(_annots.keySet());
	}

	public Collection<Annotation> getAnnotations(String propName) {
		return Collections.unmodifiableList(_annots.getOrDefault(propName, Collections.emptyList()));
	}

	public Collection<Annotation> getAnnotations(String propName, String annotName) {
		return getAnnotations(propName).stream().filter(a -> a.getName().equals(annotName)).collect(Collectors.toList());
	}
}
