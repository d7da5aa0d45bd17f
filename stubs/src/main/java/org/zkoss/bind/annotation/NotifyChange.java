/* Stand-in for the host framework's NotifyChange annotation: a plain replacement written from its callers. */
package org.zkoss.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the properties (of the method's bean) that change when the method is called: "." is the bean, "*" all of it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotifyChange {
	String[] value() default {};
}
