/* Stand-in for the host framework's Pageable: a plain replacement written from its callers. */
package org.zkoss.zul.ext;

/** Something split into pages. */
public interface Pageable {
	int getPageSize();

	void setPageSize(int size);

	int getActivePage();

	void setActivePage(int pg);

	int getPageCount();

	int getTotalSize();
}
