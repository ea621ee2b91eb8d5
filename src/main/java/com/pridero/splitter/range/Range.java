/*
 * Range contract: Comparable bounds, include and exclude sets, a value test and a data type.
 */
package com.pridero.splitter.range;

import java.util.Set;

public interface Range {
    Comparable getLower();
    Comparable getUpper();
    Set getIncludes();
    Set getExcludes();
    boolean validate(Object value);
    Class getDataType();
}
