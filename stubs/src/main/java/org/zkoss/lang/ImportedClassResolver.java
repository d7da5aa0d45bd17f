/* Stand-in for the host framework's ImportedClassResolver: a plain replacement written from its callers. */
package org.zkoss.lang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolves classes by the imports added to it: full class names or package patterns ending in ".*".
 */
public class ImportedClassResolver implements ClassResolver, Serializable {
	private final List<String> _imports = new ArrayList<>();

	public ImportedClassResolver() {
	}

	/** Adds a full class name, or a package pattern such as "foo.bar.*". */
	public void addImportedClass(String clsName) {
		_imports.add(clsName);
	}

	/** Returns the imports, as added. */
	public List<String> getImportedClasses() {
		return Collections.unmodifiableList(_imports);
	}

	/**
	 * Resolves a simple name matching an imported class, else a class in an imported package,
	 * else the name as a full class name.
	 */
	@Override
	public Class<?> resolveClass(String clsName) throws ClassNotFoundException {
		for (String imp : _imports) {
			if (!imp.endsWith(".*") && imp.substring(imp.lastIndexOf('.') + 1).equals(clsName))
				return Classes.forNameByThread(imp);
		}
		for (String imp : _imports) {
			if (imp.endsWith(".*")) {
				try {
					return Classes.forNameByThread(imp.substring(0, imp.length() - 1) + clsName);
				} catch (ClassNotFoundException ignored) {
					// try the next package
				}
			}
		}
		return Classes.forNameByThread(clsName);
	}
}
