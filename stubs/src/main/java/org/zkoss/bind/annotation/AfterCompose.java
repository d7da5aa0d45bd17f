/* Stand-in for the host framework's AfterCompose annotation: a plain replacement written from its callers. */
package org.zkoss.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a view-model method run after the view is composed. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterCompose {
	/** Whether the superclass's @AfterCompose methods run too (first). */
	boolean superclass() default false;
}
