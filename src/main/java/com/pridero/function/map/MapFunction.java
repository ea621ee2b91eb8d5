/*
 * Column-wise computation over a DataFrame that exposes result types and item positions after
 * calculate.
 */
package com.pridero.function.map;

import com.pridero.base.DataFrame;

import java.util.List;

public interface MapFunction {
	
	List calculate(DataFrame dataFrame, List<String> columns);

	List<Class> getColumnDataType();

	List getColumnItemPos();
}
