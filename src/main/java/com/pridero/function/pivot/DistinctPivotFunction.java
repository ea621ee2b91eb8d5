/*
 * Reduces array-valued cells to their distinct elements, row by row, in the columns that
 * DataStructureUtil.getMissing derives from the frame's columns and indexCols. Each reduced set is
 * re-encoded to bytes by PrimitiveByteUtil.toByta using that column's entry in getColumnTypeMap.
 * The frame is edited in place and then returned.
 */
package com.pridero.function.pivot;

import com.pridero.base.DataFrame;
import com.pridero.utils.DataStructureUtil;
import com.pridero.utils.PrimitiveByteUtil;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DistinctPivotFunction implements PivotFunction{
	
	private List<String> indexCols;
	
	public DistinctPivotFunction(List<String> indexCols){
		setIndexCols(indexCols);
	}


	@Override
	public DataFrame calculate(DataFrame dataFrame) {
		// The column list is computed once, before the row loop; j indexes both cols and colIndex,
		// so the two lists must stay in the same order.
		List<String> cols = new ArrayList<String>(DataStructureUtil.getMissing(dataFrame.getColumns(), indexCols));

		TIntArrayList colIndex = DataStructureUtil.getIndexList(cols, dataFrame.getColumns());

		for(int i = 0; i < dataFrame.getSize(); i++){
			for(int j = 0; j < colIndex.size(); j++){
				int col = colIndex.get(j);

				Object item = dataFrame.getItem(col, i);

				if(item instanceof Object[]){
					// A HashSet drops duplicates but does not keep element order, so [b, a, b] may
					// come back as [a, b]. Cells that are not Object[] are left as they are.
					Set<Object> distinctItems = new HashSet<Object>();

					for(Object o : (Object[])item){
						distinctItems.add(o);
					}

					byte[] newItem = PrimitiveByteUtil.toByta(distinctItems.toArray(), dataFrame.getColumnTypeMap().get(cols.get(j)));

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
