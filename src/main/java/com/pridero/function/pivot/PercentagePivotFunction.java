/*
 * Turns each row's values in the getMissing-selected columns into shares of that row's total. The
 * columns are converted to Double first, then the non-null values are summed, and each non-null
 * value is replaced by value / sum. For example, a row of 1, 3 and null becomes 0.25, 0.75 and
 * null.
 */
package com.pridero.function.pivot;

import com.pridero.base.DataFrame;
import com.pridero.utils.DataStructureUtil;

import java.util.ArrayList;
import java.util.List;

public class PercentagePivotFunction implements PivotFunction{
	
	private List<String> indexCols;
	
	public PercentagePivotFunction(List<String> indexCols){
		setIndexCols(indexCols);
	}

	@Override
	public DataFrame calculate(DataFrame dataFrame) {
		for(int i = 0; i < dataFrame.getSize(); i++){
			
			List<String> cols = new ArrayList<String>(DataStructureUtil.getMissing(dataFrame.getColumns(), indexCols));
			
			for(String col : cols){
				dataFrame.asType(col, Double.class);
			}
			
			Object[] row = dataFrame.getRowData(i, cols);
			
			// Sum stays null until a non-null value is seen, so a row that is entirely null is
			// skipped at the check below rather than dividing by zero.
			Double sum = null;
			
			for(int j = 0; j < row.length; j++){
				if(row[j] != null){
					if(sum == null){
						sum = ((Number)row[j]).doubleValue();
					}else{
						sum+=((Number)row[j]).doubleValue();
					}
				}
			}
			
			if(sum != null){
				for(int j = 0; j < row.length; j++){
					// cols.get(j) is mapped back to its position in the frame, because setItem
					// takes a column index.
					int colPos = dataFrame.getColumns().indexOf(cols.get(j));
					
					if(row[j] != null){
						// A row summing to 0 gives NaN or Infinity under double division.
						double ratio = ((Number)row[j]).doubleValue() / sum;
						
						dataFrame.setItem(colPos, i, ratio);
					}
				}
			}

		}
		return dataFrame;
	}
	
	public void setIndexCols(List<String> indexCols){
		this.indexCols = indexCols;
	}

}
