/*
 * Filter over Object[] rows that also needs column names to locate values.
 */
package com.pridero.filter;

public abstract class RowFilter implements Filter<Object[]> {

    public abstract boolean accept(Object[] data);

    public abstract void setColumns(String[] cols);

}
