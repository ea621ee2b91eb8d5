/*
 * Round-trips lines through LineFileWriter and LineFileReader in one temporary file. Written bytes
 * are checked as raw text, then read back as lines without their terminators. getLineNumber counts
 * lines written or read so far. The test also covers append mode, an emptied file, and a missing
 * file.
 */
package com.pridero.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.pridero.TestFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LineFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Drains the reader with hasNext and next, turning each byte array into a String with the
     * platform charset.
     */
    private static List<String> readAll(LineFileReader reader) throws Exception {
        List<String> lines = new ArrayList<>();
        while (reader.hasNext()) {
            lines.add(new String(reader.next()));
        }
        return lines;
    }

    @Test
    public void writesLinesAndReadsBackExactlyThem() throws Exception {
        File file = new File(folder.getRoot(), "lines.txt");
        LineFileWriter writer = new LineFileWriter(file);
        writer.write("one".getBytes());
        writer.write("two".getBytes());
        // The count is already 2 before close, one per write call.
        assertEquals(2, writer.getLineNumber());
        writer.close();
        assertEquals("one\ntwo\n", TestFiles.read(file));

        LineFileReader reader = new LineFileReader(file);
        assertEquals(Arrays.asList("one", "two"), readAll(reader));
        assertEquals(2, reader.getLineNumber());
        reader.close();

        // Passing true reopens the file for appending, so "one" and "two" are kept.
        writer = new LineFileWriter(file.getPath(), true);
        writer.write("three".getBytes(), false);
        writer.close();
        writer = new LineFileWriter(file.getPath(), true);
        writer.write("four\r\nfive".getBytes(), false);
        writer.close();
        // The expected text has a "\n" between three and four and no terminator after five, with
        // the embedded "\r\n" stored as written.
        assertEquals("one\ntwo\nthree\nfour\r\nfive", TestFiles.read(file));

        reader = new LineFileReader(file.getPath());
        // The reader splits on both "\n" and "\r\n" and returns the unterminated final line,
        // giving five lines.
        assertEquals(Arrays.asList("one", "two", "three", "four", "five"), readAll(reader));
        assertEquals(5, reader.getLineNumber());
        reader.close();

        // Opening without the append flag empties the file, so the reader then yields no lines at
        // all.
        writer = new LineFileWriter(file);
        writer.close();
        reader = new LineFileReader(file);
        assertEquals(Arrays.asList(), readAll(reader));
        reader.close();

        File missing = new File(folder.getRoot(), "missing.txt");
        // The constructor throws FileNotFoundException for an absent file and does not create it.
        try {
            new LineFileReader(missing);
            fail("missing file");
        } catch (FileNotFoundException e) {
            assertFalse(missing.exists());
        }
    }
}
