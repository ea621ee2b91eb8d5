/*
 * Replaces each cell in the columns chosen by getMissing from the frame's columns and indexCols
 * with a mean. An Object[] cell goes to DataStructureUtil.mean together with ignoreNull, and a
 * non-null scalar goes to the one-argument mean. Either result is converted by
 * PrimitiveByteUtil.toType to the column's declared data type. Null cells are skipped, and the
 * frame is edited in place and returned.
 */
package com.pridero.function.pivot;

import com.pridero.base.DataFrame;
import com.pridero.utils.DataStructureUtil;
import com.pridero.utils.PrimitiveByteUtil;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

public class MeanPivotFunction implements PivotFunction{
	
	private List<String> indexCols;
	
	/**
	 * Defaults to false through the one-argument constructor; it is passed only on the array
	 * branch.
	 */
	private boolean ignoreNull = false;
	
	public MeanPivotFunction(List<String> indexCols){
		setIndexCols(indexCols);
	}
	
	public MeanPivotFunction(List<String> indexCols, boolean ignoreNull){
		setIndexCols(indexCols);
		this.ignoreNull = ignoreNull;
	}
	

	@Override
	public DataFrame calculate(DataFrame dataFrame) {
		for(int i = 0; i < dataFrame.getSize(); i++){

			// The column list and its positions are rebuilt for every row, although neither
			// depends on i.
			List<String> cols = new ArrayList<String>(DataStructureUtil.getMissing(dataFrame.getColumns(), indexCols));

			TIntArrayList colIndex = DataStructureUtil.getIndexList(cols, dataFrame.getColumns());
			
			
			for(int j = 0; j < colIndex.size(); j++){
				int col = colIndex.get(j);
				
				Object item = dataFrame.getItem(col, i);
				
				if(item instanceof Object[]){
					Object newItem = DataStructureUtil.mean((Object[])item, ignoreNull);
					
					// The column name is looked up by position so that the mean is stored in the
					// type the frame declares for that column.
					newItem = PrimitiveByteUtil.toType(newItem, dataFrame.getColumnDataType(dataFrame.getColumns().get(col)));

					dataFrame.setItem(col, i, newItem);
				}else if(item != null){
					Object newItem = DataStructureUtil.mean((Number)item);

					newItem = PrimitiveByteUtil.toType(newItem, dataFrame.getColumnDataType(dataFrame.getColumns().get(col)));

					dataFrame.setItem(col, i, newItem);
				}
				
			}
			
		}
		return dataFrame;
	}
	
	public void setIndexCols(List<String> indexCols){
		this.indexCols = indexCols;
	}

}
