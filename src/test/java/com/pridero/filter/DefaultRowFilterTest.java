/*
 * Checks DefaultRowFilter, which matches row values by position against the filter's column names
 * and the allowed-value sets keyed by column. A row is accepted when each checked value is in its
 * set. As the assertions show, a column with no set (product) is not checked, and a set whose key
 * is not among the columns (missing) is ignored. A null row is rejected.
 */
package com.pridero.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class DefaultRowFilterTest {

    @Test
    public void acceptsRowsWhoseValuesAreAllowed() {
        Map<String, Set<Object>> allowed = new HashMap<>();
        allowed.put("region", new HashSet<Object>(Arrays.asList("east", "west")));
        allowed.put("qty", new HashSet<Object>(Arrays.asList("3")));
        allowed.put("missing", new HashSet<Object>(Arrays.asList("x")));
        // The columns come as one comma-separated string with spaces, so "qty" is position 2 of
        // each row.
        DefaultRowFilter filter = new DefaultRowFilter("region, product, qty", allowed);

        assertTrue(filter.accept(new Object[]{"east", "apple", "3"}));
        assertTrue(filter.accept(new Object[]{"west", "pear", "3"}));
        assertFalse(filter.accept(new Object[]{"north", "apple", "3"}));
        // "5" is rejected because the qty set holds only the string "3".
        assertFalse(filter.accept(new Object[]{"east", "apple", "5"}));
        assertFalse(filter.accept(null));

        // setColumns fixes positions after construction; swapping the row values then puts "west"
        // under qty and fails.
        RowFilter byArray = new DefaultRowFilter(allowed);
        byArray.setColumns(new String[]{"qty", "region"});
        assertTrue(byArray.accept(new Object[]{"3", "west"}));
        assertFalse(byArray.accept(new Object[]{"west", "3"}));
    }
}
