/*
 * Runs per-group work over a DataFrame whose rows are already split into groups, each keyed by an
 * Object[] of group values and mapped to its row indices. apply passes each group's rows to an
 * ApplyFunction and stacks the results in key order. aggregate turns a column-to-method spec into
 * a pivot on the grouping columns, and the string form is parsed into that map.
 */
package com.pridero.base;

import com.pridero.exception.SmelterException;
import com.pridero.function.apply.ApplyFunction;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GroupBy {
    private List<String> groupbyColumns;
    /**
     * Group key values mapped to row positions in dataFrame; the TreeMap's key order sets the
     * order of groups in the results.
     */
    private TreeMap<Object[], TIntArrayList> sortRows;
    private DataFrame dataFrame;

    public GroupBy(DataFrame dataFrame, TreeMap<Object[], TIntArrayList> sortRows, List<String> groupbyColumns) {
        this.sortRows = sortRows;
        this.dataFrame = dataFrame;
        this.groupbyColumns = groupbyColumns;
    }

    /**
     * The class needs a public no-argument constructor; instantiation or access failures surface
     * as SmelterException.
     */
    public DataFrame apply(Class clazz) {
        try {
            ApplyFunction function = (ApplyFunction) clazz.newInstance();
            return this.apply(function);
        }
        catch (InstantiationException | IllegalAccessException e) {
            throw new SmelterException("Wrong function class", "Should implement ApplyFunction interface");
        }
    }

    public DataFrame apply(ApplyFunction function){
        DataFrame groupbyDataFrame = null;
        // With no columns chosen, the function works on every numeric column except the grouping
        // ones, so key columns are not treated as values.
        if (function.getColumns() == null) {
            List<String> numberColumns = this.dataFrame.getNumberColumns();
            numberColumns.removeAll(this.groupbyColumns);
            function.setColumns(numberColumns);
        }

        List<String> allColumns = new ArrayList<String>();
        allColumns.addAll(this.groupbyColumns);
        // Grouping columns come first, so each sub-frame passed to calculate still carries its key
        // values.
        allColumns.addAll(function.getColumns());

        for (Map.Entry<Object[], TIntArrayList> entry : this.sortRows.entrySet()) {
            TIntArrayList rows = entry.getValue();
            // The result stays null when there are no groups; otherwise each group's output is
            // appended below the earlier ones.
            if (groupbyDataFrame == null) {
                groupbyDataFrame = function.calculate(this.dataFrame.loc(rows, allColumns));
            }
            else {
                DataFrame tmpDataFrame = function.calculate(this.dataFrame.loc(rows, allColumns));
                groupbyDataFrame = groupbyDataFrame.concat(tmpDataFrame);
            }
        }

        return groupbyDataFrame;
    }

    public DataFrame aggregate(Map<String, String> columnMethods) {
        List<String> cols = null;
        List<String> valCols = new ArrayList<String>();
        // The "*" key applies one method to all columns, so it names no value column.
        for (String s : columnMethods.keySet()) {
            if (!s.equals("*")) {
                valCols.add(s);
            }
        }
        // Given only "*" or an empty map, every numeric column is aggregated.
        if (valCols.size() == 0) {
            valCols = dataFrame.getNumberColumns();
        }

        System.out.println(Arrays.toString(valCols.toArray(new String[0])));
        return this.dataFrame.pivot(this.groupbyColumns, cols, valCols, null, columnMethods, "_");
    }

    public DataFrame aggregate(String columnMethod) {
        if (columnMethod == null) {
            throw new SmelterException("Wrong column method");
        }

        Map<String, String> colMethods = new HashMap<String, String>();
        // Without a colon, one method covers all columns: "sum" becomes {*: sum}.
        if (!columnMethod.contains(":")) {
            colMethods.put("*", columnMethod);
        }
        else {
            // a,b:sum;c:sum
            String[] columnAndMethod = columnMethod.split(";");

            // For example, "a,b:mean;c:max" gives a→mean, b→mean, c→max. A pair without a colon
            // has no arr[1] and throws, and a repeated column keeps its last method.
            for (String cmPair : columnAndMethod) {
                String[] arr = cmPair.split(":");
                if (arr[0].contains(",")) {
                    for (String c : arr[0].split(",")) {
                        colMethods.put(c, arr[1]);
                    }
                }
                else {
                    colMethods.put(arr[0], arr[1]);
                }
            }
        }

        return this.aggregate(colMethods);
    }
}
