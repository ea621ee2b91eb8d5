/*
 * Names two sort directions, UP and DOWN.
 */
package com.pridero.base;

public enum SortMethod {
    UP, DOWN
}
