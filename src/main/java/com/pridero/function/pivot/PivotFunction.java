/*
 * Contract for a step that calculates over a DataFrame and returns the resulting frame.
 */
package com.pridero.function.pivot;

import com.pridero.base.DataFrame;

public interface PivotFunction {
	
	public DataFrame calculate(DataFrame dataFrame);

}
