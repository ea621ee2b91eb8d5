/*
 * Accepts string keys either by include and exclude sets or by inclusive lexicographic bounds, for
 * use as a split range. Each constructor fills one pair and leaves the other null.
 */
package com.pridero.splitter.range;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class KeyRange implements Range {

    private String lower;
    private String upper;
    private Set<String> includes;
    private Set<String> excludes;

    public KeyRange(String lower, String upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public KeyRange(Set<String> includes, Set<String> excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }

    @Override
    public Comparable getLower() {
        return this.lower;
    }

    @Override
    public Comparable getUpper() {
        return this.upper;
    }

    @Override
    public Set getIncludes() {
        return this.includes;
    }

    @Override
    public Set getExcludes() {
        return this.excludes;
    }

    @Override
    public boolean validate(Object value) {
        // Includes are checked first, so a value found in both sets is accepted.
        if (CollectionUtils.isNotEmpty(this.getIncludes()) && this.getIncludes().contains(value)) {
            return true;
        }
        if (CollectionUtils.isNotEmpty(this.getExcludes()) && this.getExcludes().contains(value)) {
            return false;
        }

        if (value == null) {
            return false;
        }
        String val = value.toString();
        // Bounds compare with String.compareTo and are inclusive: with lower b and upper d, the
        // keys c and d pass but da does not, and 10 sorts before 9.
        if (lower != null && upper != null && lower.compareTo(val) <= 0 && upper.compareTo(val) >= 0) {
            return true;
        } else {
            if (lower != null && upper == null && lower.compareTo(val) <= 0) {
                return true;
            }
            if (lower == null && upper != null && upper.compareTo(val) >= 0) {
                return true;
            }
            // With no bounds, any non-excluded value passes when there is no include set; once an
            // include set is given, only its members pass.
            if (lower == null && upper == null && CollectionUtils.isEmpty(this.getIncludes())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Class getDataType() {
        return String.class;
    }
}
