/*
 * Transformation from one DataFrame to another, configured with a list of column names.
 */
package com.pridero.function.apply;

import com.pridero.base.DataFrame;

import java.util.List;

public interface ApplyFunction {

    public DataFrame calculate(DataFrame dataFrame);

    public List<String> getColumns();

    public void setColumns(List<String> columns);
}
