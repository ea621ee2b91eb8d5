/*
 * Raises the cells in the getMissing-selected columns to a power. An Object[] cell is replaced by
 * DataStructureUtil.calcualteListPowSum with the exponent, and a non-null scalar by
 * DataStructureUtil.pow. Unlike MeanPivotFunction, no conversion to the column type is done here.
 * Null cells stay null, and the frame is edited in place and returned.
 */
package com.pridero.function.pivot;

import com.pridero.base.DataFrame;
import com.pridero.utils.DataStructureUtil;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

public class PowSumPivotFunction implements PivotFunction{
	
	private List<String> indexCols;
	
	/**
	 * The default of 2 applies when the one-argument constructor is used.
	 */
	private int exponent = 2;
	
	public PowSumPivotFunction(List<String> indexCols){
		setIndexCols(indexCols);
	}
	
	public PowSumPivotFunction(List<String> indexCols, int exponent){
		setIndexCols(indexCols);
		setExponent(exponent);
	}
	
	/**
	 * A single column name is wrapped into a list by DataStructureUtil.asList.
	 */
	public PowSumPivotFunction(String indexCols, int exponent){
		this(DataStructureUtil.asList(indexCols), exponent);
	}
	

	@Override
	public DataFrame calculate(DataFrame dataFrame) {
		for(int i = 0; i < dataFrame.getSize(); i++){

			List<String> cols = new ArrayList<String>(DataStructureUtil.getMissing(dataFrame.getColumns(), indexCols));

			TIntArrayList colIndex = DataStructureUtil.getIndexList(cols, dataFrame.getColumns());
			
			
			for(int j = 0; j < colIndex.size(); j++){
				int col = colIndex.get(j);
				
				Object item = dataFrame.getItem(col, i);
				
				if(item instanceof Object[]){
					Object newItem = DataStructureUtil.calcualteListPowSum((Object[])item, exponent);

					dataFrame.setItem(col, i, newItem);
				}else if(item != null){
					Object newItem = DataStructureUtil.pow((Number)item, exponent);

					dataFrame.setItem(col, i, newItem);
				}
				
			}
			
		}
		return dataFrame;
	}
	
	public void setIndexCols(List<String> indexCols){
		this.indexCols = indexCols;
	}
	
	public void setExponent(int exponent){
		this.exponent = exponent;
	}

}
