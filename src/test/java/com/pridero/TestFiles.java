/*
 * Test helpers that write and read whole files as UTF-8 text.
 */
package com.pridero;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TestFiles {

    private TestFiles() {
    }

    /**
     * Returns the same file, so the call can feed a DataFrame constructor directly.
     */
    public static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
