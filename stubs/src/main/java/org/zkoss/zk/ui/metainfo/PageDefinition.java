/* Stand-in for the host framework's PageDefinition: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.lang.ImportedClassResolver;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.sys.PageCtrl;

/** A parsed page: its path, the classes it imports and its elements (the children). */
public class PageDefinition extends NodeInfo {
	private final String _path;
	private final List<String> _imports = new ArrayList<>();

	public PageDefinition(String path) {
		_path = path;
	}

	public String getRequestPath() {
		return _path;
	}

	public void addImport(String clsName) {
		_imports.add(clsName);
	}

	/** Gives the page the classes this definition imports. */
	public void preInit(Page page) {
		ImportedClassResolver resolver = (ImportedClassResolver) ((PageCtrl) page).getClassResolver();
		for (String cls : _imports)
			if (!resolver.getImportedClasses().contains(cls))
				resolver.addImportedClass(cls);
	}

	/** Sets up the page before its components are created; the stand-in's pages have no headers, title or style. */
	public void init(Page page, boolean evalHeaders) {
	}
}
