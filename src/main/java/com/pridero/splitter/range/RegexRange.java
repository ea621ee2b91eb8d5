/*
 * Accepts string keys whose whole text matches one of the include patterns. When no includes are
 * set, it accepts any key that matches no exclude pattern.
 */
package com.pridero.splitter.range;

import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;

public class RegexRange implements Range {

    private String lower;
    private String upper;
    private Set<String> includes;
    private Set<String> excludes;

    public RegexRange(Set<String> includes, Set<String> excludes) {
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
        if (value == null) {
            return false;
        }
        String val = value.toString();
        // Pattern.matches needs the full string to match and compiles the pattern on each call.
        // Includes win over excludes, so with include A.* and exclude AB.* the key ABC is
        // accepted.
        if (CollectionUtils.isNotEmpty(this.getIncludes())) {
            for (String regex : this.includes) {
                if (Pattern.matches(regex, val)) {
                    return true;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(this.getExcludes())) {
            for (String regex : this.excludes) {
                if (Pattern.matches(regex, val)) {
                    return false;
                }
            }
        }
        // If an include set was given and nothing in it matched, the key is rejected; with no
        // includes, any key that no exclude matched is accepted.
        return CollectionUtils.isEmpty(this.getIncludes());
    }

    @Override
    public Class getDataType() {
        return String.class;
    }
}
