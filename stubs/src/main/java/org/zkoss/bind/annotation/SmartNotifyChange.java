/* Stand-in for the host framework's SmartNotifyChange annotation: a plain replacement written from its callers. */
package org.zkoss.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the properties that may change when the method is called; the stand-in tells them as NotifyChange does. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SmartNotifyChange {
	String[] value() default {};
}
