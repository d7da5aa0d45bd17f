/* Stand-in for the host framework's ViewModelAnnotationResolvers: a plain replacement written from its callers. */
package org.zkoss.bind.init;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

public class ViewModelAnnotationResolvers {
	/** The annotation on the element; for a class, also on its superclasses. */
	public static <A extends Annotation> A getAnnotation(AnnotatedElement element, Class<A> type) {
		A annot = element.getAnnotation(type);
		if (annot == null && element instanceof Class)
			for (Class<?> c = ((Class<?>) element).getSuperclass(); annot == null && c != null; c = c.getSuperclass())
				annot = c.getAnnotation(type);
		return annot;
	}
}
