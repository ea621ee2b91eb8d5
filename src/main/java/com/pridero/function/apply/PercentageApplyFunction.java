/*
 * Rewrites each chosen numeric column of the given frame in place so every value becomes its share
 * of the column sum, stored as Double bytes, and returns that same frame.
 */
package com.pridero.function.apply;

import com.pridero.base.DataFrame;
import com.pridero.utils.DataStructureUtil;
import com.pridero.utils.PrimitiveByteUtil;

import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;

public class PercentageApplyFunction implements ApplyFunction {

    private List<String> columns;

    public PercentageApplyFunction(){}

    public PercentageApplyFunction(String columns) {
        this.columns = DataStructureUtil.asList(columns);
    }

    @Override
    public DataFrame calculate(DataFrame dataFrame) {
        // Defaults to all numeric columns and keeps that list on the instance.
        if (this.columns == null) {
            this.columns = dataFrame.getNumberColumns();
        }

        for (String col : this.columns) {
            int colPos = dataFrame.getColumns().indexOf(col);
            Object sum = dataFrame.sum(col);

            TByteArrayList percentData = new TByteArrayList();
            TIntArrayList colPosList = new TIntArrayList();
            for (int i = 0; i < dataFrame.getSize(); i++) {
                // Each value over the column total, e.g. values 1 and 3 sum to 4 and become 0.25
                // and 0.75.
                Double percentage = ((Number)dataFrame.getItem(colPos, i)).doubleValue() / ((Number)sum).doubleValue();
                percentData.add(PrimitiveByteUtil.toByta(percentage));
                // Each entry is the running end offset of that item's bytes.
                colPosList.add(percentData.size());
            }

            // Type, bytes and offsets are replaced together at one column index.
            dataFrame.getColumnTypeMap().put(col, Double.class);
            dataFrame.getData().set(colPos, percentData);
            dataFrame.getColumnItemPosition().set(colPos, colPosList);
        }

        return dataFrame;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }
}
