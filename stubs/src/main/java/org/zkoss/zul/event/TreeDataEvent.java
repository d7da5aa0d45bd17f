/* Stand-in for the host framework's TreeDataEvent: a plain replacement written from its callers. */
package org.zkoss.zul.event;

import org.zkoss.zul.TreeModel;

/**
 * Tells a tree model's listeners what changed: the type, the path of the parent node whose children
 * changed (null when the change is not under one node) and the affected child index range (-1 when none).
 */
public class TreeDataEvent {
	public static final int CONTENTS_CHANGED = 0;
	public static final int INTERVAL_ADDED = 1;
	public static final int INTERVAL_REMOVED = 2;
	public static final int STRUCTURE_CHANGED = 3;
	public static final int SELECTION_CHANGED = 4;
	public static final int OPEN_CHANGED = 5;

	private final TreeModel<?> _model;
	private final int _type;
	private final int[] _path;
	private final int _indexFrom;
	private final int _indexTo;

	public TreeDataEvent(TreeModel<?> model, int type, int[] path, int indexFrom, int indexTo) {
		_model = model;
		_type = type;
		_path = path;
		_indexFrom = indexFrom;
		_indexTo = indexTo;
	}

	public TreeModel<?> getModel() {
		return _model;
	}

	public int getType() {
		return _type;
	}

	/** The path of the parent node, or null. */
	public int[] getPath() {
		return _path;
	}

	/** The parent node found at {@link #getPath()}, or null. */
	public Object getParent() {
		return _path == null ? null : _model.getChild(_path);
	}

	public int getIndexFrom() {
		return _indexFrom;
	}

	public int getIndexTo() {
		return _indexTo;
	}
}
