/* Stand-in for the host framework's NativeInfo: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A native (HTML) element of a parsed page. Its native and text children before the first component-bearing
 * child form the prolog, those after the last one the epilog; the rest are its children.
 */
public class NativeInfo extends ComponentInfo {
	private final String _tag;
	private final List<String> _namespaces = new ArrayList<>();
	private final List<NodeInfo> _prolog = new ArrayList<>(), _epilog = new ArrayList<>();

	public NativeInfo(ComponentDefinition def, String tag) {
		super(def);
		_tag = tag;
	}

	public String getTag() {
		return _tag;
	}

	/** The namespaces it declares, as {@code xmlns:prefix="uri"}. */
	public List<String> getDeclaredNamespaces() {
		return _namespaces;
	}

	public List<NodeInfo> getPrologChildren() {
		return _prolog;
	}

	public List<NodeInfo> getEpilogChildren() {
		return _epilog;
	}

	/** Nested natives that hold components stay children of their own, so no native is split here. */
	public NativeInfo getSplitChild() {
		return null;
	}
}
