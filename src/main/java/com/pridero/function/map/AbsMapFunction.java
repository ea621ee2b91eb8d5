/*
 * Builds, for each requested column, a byte list of absolute values from MathUtil and a matching
 * list of end offsets per row. The column types and offsets are kept in fields that the getters
 * return; calculate replaces them on every call, and they are null before the first call.
 */
package com.pridero.function.map;

import com.pridero.base.DataFrame;
import com.pridero.utils.DataStructureUtil;
import com.pridero.utils.MathUtil;

import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

public class AbsMapFunction implements MapFunction {

	private List<Class> newDataTypes;

	private List newColItemPos;

	@Override
	public List calculate(DataFrame dataFrame, List<String> columns) {
		
		List<TByteArrayList> result = new ArrayList<>();
		this.newColItemPos = new ArrayList<>();
		this.newDataTypes = new ArrayList<>();
		TIntArrayList indexList = DataStructureUtil.getIndexList(columns, dataFrame.getColumns());
		for (int i = 0; i < indexList.size(); i++) {
			int index = indexList.get(i);
			
			// The type is looked up by the i-th requested name, so indexList is taken to follow
			// the order of columns.
			newDataTypes.add(dataFrame.getColumnTypeMap().get(columns.get(i)));
			
			TByteArrayList newData = new TByteArrayList();
			TIntArrayList newColPos = new TIntArrayList();
			result.add(newData);
			newColItemPos.add(newColPos);

			for (int j = 0; j < dataFrame.getSize(); j++) {
				Object orgData = dataFrame.getItem(index, j);
				if (orgData != null) {
					newData.add(MathUtil.absToByte(orgData));
				}
				// Records the byte count after each row, so a null item adds no bytes and repeats
				// the previous offset.
				newColPos.add(newData.size());
			}
		}
		
		return result;
	}

	@Override
	public List<Class> getColumnDataType() {
		return newDataTypes;
	}

	@Override
	public List getColumnItemPos() {
		return newColItemPos;
	}
}
