/* Stand-in for the host framework's NodeInfo: a plain replacement written from its callers. */
package org.zkoss.zk.ui.metainfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An element of a parsed page. */
public abstract class NodeInfo implements Serializable {
	private NodeInfo _parent;
	private final List<NodeInfo> _children = new ArrayList<>();

	public NodeInfo getParent() {
		return _parent;
	}

	public List<NodeInfo> getChildren() {
		return _children;
	}

	public void appendChild(NodeInfo child) {
		child._parent = this;
		_children.add(child);
	}
}
