/* Stand-in for the host framework's Init annotation: a plain replacement written from its callers. */
package org.zkoss.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a view-model method run when the binder inits the view model. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Init {
	/** Whether the superclass's @Init methods run too (first). */
	boolean superclass() default false;
}
