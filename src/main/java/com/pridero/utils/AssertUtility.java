/*
 * Static guard checks that throw AssertionError with the given message when a condition fails.
 */
package com.pridero.utils;

public final class AssertUtility {

    private AssertUtility() {
    }

    public static void assertIsTrue(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void assertNotBlank(String tested, String message) {
        // A string of only whitespace counts as blank, because it is trimmed before the
        // comparison.
        AssertUtility.assertIsTrue((tested != null && !"".equals(tested.trim())), message);
    }

    public static <T> void assertNotEmpty(T[] array, String message) {
        AssertUtility.assertIsTrue((array != null && array.length > 0), message);
    }
}
