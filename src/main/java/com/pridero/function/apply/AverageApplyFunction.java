/*
 * Computes a one-row frame holding the average of each chosen numeric column, built from row 0 of
 * the input with those columns replaced by Double averages stored as bytes.
 */
package com.pridero.function.apply;

import com.pridero.base.DataFrame;
import com.pridero.utils.DataStructureUtil;
import com.pridero.utils.PrimitiveByteUtil;

import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;

public class AverageApplyFunction implements ApplyFunction{

	private List<String> columns;

	public AverageApplyFunction(){}

	public AverageApplyFunction(String columns) {
		this.columns = DataStructureUtil.asList(columns);
	}

	@Override
	public DataFrame calculate(DataFrame dataFrame) {
		// With no columns given, all numeric columns are used, and that list stays on the instance
		// for later calls.
		if (this.columns == null) {
			this.columns = dataFrame.getNumberColumns();
		}

		DataFrame avgDataFrame = dataFrame.loc(new int[]{0});

		for (String col : this.columns) {
			Object sum = dataFrame.sum(col);

			TByteArrayList averageData = new TByteArrayList();
			TIntArrayList colPosList = new TIntArrayList();
			// Sum over row count, e.g. a sum of 10 over 4 rows gives 2.5.
			Double average = ((Number)sum).doubleValue() / dataFrame.getSize();
			averageData.add(PrimitiveByteUtil.toByta(average));
			// Records the end offset of the average's bytes.
			colPosList.add(averageData.size());

			int colPos = avgDataFrame.getColumns().indexOf(col);
			avgDataFrame.getColumnTypeMap().put(col, Double.class);
			avgDataFrame.getData().set(colPos, averageData);
			avgDataFrame.getColumnItemPosition().set(colPos, colPosList);
		}
		return avgDataFrame;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}
}
