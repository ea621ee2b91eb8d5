/*
 * Single-method predicate deciding whether an item of type T passes.
 */
package com.pridero.filter;

public interface Filter<T> {

    public boolean accept(T item);
}
