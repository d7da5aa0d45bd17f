/* Stand-in for the host framework's GroupingInfo: a plain replacement written from its callers. */
package org.zkoss.zul.ext;

/** What a row of a flattened groups model is: a group head, a group foot or an item, and its group. */
public interface GroupingInfo {
	int GROUP = 0;
	int GROUPFOOT = 1;
	int ITEM = 2;

	/** One of {@link #GROUP}, {@link #GROUPFOOT}, {@link #ITEM}. */
	int getType();

	int getGroupIndex();
}
