/* Stand-in for the host framework's MatrixModel: a plain replacement written from its callers. */
package org.zkoss.zkmax.zul;

/** Rows of cells under rows of column headers (only read by the product's serializer). */
public interface MatrixModel {
	int getSize();

	Object getElementAt(int index);

	int getColumnSize();

	int getHeadSize();

	Object getHeadAt(int index);

	Object getHeaderAt(Object head, int columnIndex);
}
