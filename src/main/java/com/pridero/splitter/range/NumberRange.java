/*
 * Numeric Range whose optional lower and upper Number bounds are compared as doubles.
 */
package com.pridero.splitter.range;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class NumberRange implements Range {
    private Number lower;
    private Number upper;

    public NumberRange(Number lower, Number upper) {
        this.lower = lower;
        this.upper = upper;
    }

    @Override
    public Comparable getLower() {
        // The cast works only when the Number also implements Comparable, as boxed types like
        // Integer do.
        return (Comparable) this.lower;
    }

    @Override
    public Comparable getUpper() {
        return (Comparable) this.upper;
    }

    @Override
    public Set getIncludes() {
        return null;
    }

    @Override
    public Set getExcludes() {
        return null;
    }

    @Override
    public boolean validate(Object value) {
        // getIncludes and getExcludes return null here, so both set checks are skipped and only
        // the bounds decide.
        if (CollectionUtils.isNotEmpty(this.getIncludes()) && this.getIncludes().contains(value)) {
            return true;
        }
        if (CollectionUtils.isNotEmpty(this.getExcludes()) && this.getExcludes().contains(value)) {
            return false;
        }

        if (value == null) {
            return false;
        }
        // A non-Number value throws ClassCastException here.
        Number val = (Number) value;
        if (lower != null) {
            // Bounds are inclusive: with lower 1 and upper 5, the value 5.0 passes and 5.01 fails.
            // A null bound leaves that side open.
            if (lower.doubleValue() > val.doubleValue()) {
                return false;
            }
        }

        if (upper != null) {
            if (upper.doubleValue() < val.doubleValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Class getDataType() {
        return Double.class;
    }
}
