/* Stand-in for the host framework's Property: a plain replacement written from its callers. */
package org.zkoss.bind;

/** A property of a bean: the bean (base), the property's name and a value. */
public interface Property {
	Object getBase();

	String getProperty();

	Object getValue();
}
