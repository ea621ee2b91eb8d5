/*
 * Orders rows ascending or descending, either as raw Object[] values or as ComparableRow handles
 * whose first index is looked up in a DataFrame. compare dispatches on the first argument's type,
 * and both paths pass through getCompareResult, which applies the SortMethod. Comparing
 * ComparableRow handles also changes them: a tie between different rows appends the other row's
 * index to the second handle.
 */
package com.pridero.comparator;

import com.pridero.base.DataFrame;
import com.pridero.base.SortMethod;
import com.pridero.exception.SmelterException;
import com.pridero.utils.DataStructureUtil;
import com.pridero.utils.PrimitiveByteUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RowComparator implements Comparator<Object> {

	private DataFrame dataFrame;

	private List<String> columns;

	private SortMethod method;

	public RowComparator(DataFrame dataFrame, List<String> columns, SortMethod method) {
		this.dataFrame = dataFrame;
		this.method = method;

		// columns stays null when the requested list equals the frame's own columns, and
		// getRowData then receives that null.
		if (!DataStructureUtil.equals(dataFrame.getColumns(), columns)) {
			this.columns = columns;
		}
	}

	public RowComparator(SortMethod method) {
		this.method = method;
	}

	public int compareObjectRow(Object[] row1, Object[] row2) {
		int compare = DataStructureUtil.compare(row1, row2);
		return getCompareResult(compare);
	}

	public int compareComparableRow(ComparableRow cRow1, ComparableRow cRow2) {

		byte[] bytes1 = cRow1.getRowBytes();
		byte[] bytes2 = cRow2.getRowBytes();
		// Only the first 4-byte group, the handle's original row, selects the data to compare;
		// indices added later are ignored.
		int row1 = (Integer) PrimitiveByteUtil.toPrimitive(Arrays.copyOf(bytes1, 4), Integer.class);
		int row2 = (Integer) PrimitiveByteUtil.toPrimitive(Arrays.copyOf(bytes2, 4), Integer.class);

		Object[] rowData1 = this.dataFrame.getRowData(row1, this.columns);
		Object[] rowData2 = this.dataFrame.getRowData(row2, this.columns);
		int compare = DataStructureUtil.compare(rowData1, rowData2);

		// equal values on different rows: record row1 under cRow2
		if (compare == 0 && row1 != row2) {
			cRow2.addRow(row1);
		}

		return getCompareResult(compare);
	}

	private int getCompareResult(int compare) {
		if (SortMethod.UP == this.method) {
			return compare;
		} else if (SortMethod.DOWN == this.method) {
			// DOWN negates the raw result, so a comparison of 3 becomes -3.
			return -compare;
		} else {
			throw new SmelterException("Wrong compare method");
		}
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		if (obj1 instanceof ComparableRow) {
			return compareComparableRow((ComparableRow) obj1, (ComparableRow) obj2);
		} else if (obj1 instanceof Object[]) {
			return compareObjectRow((Object[]) obj1, (Object[]) obj2);
		} else {
			throw new SmelterException("Uncomparable object");
		}
	}
}
