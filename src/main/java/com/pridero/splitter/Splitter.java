/*
 * Declares a split action and a getter for its output File location.
 */
package com.pridero.splitter;

import java.io.File;

public interface Splitter {
    File getOutputPath();
    void split();
}
