/*
 * Tests FileSplitter, which reads a CSV file and writes each data row into numbered part files
 * "0", "1" and so on under an output folder. A row goes to the part of the first range in the list
 * that its key column value matches. Each part starts with the header and keeps rows in input
 * order with their original quoting. Number, key and regex ranges are covered, plus the messages
 * for a filled output folder and a missing input file.
 */
package com.pridero.splitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pridero.TestFiles;
import com.pridero.exception.SmelterException;
import com.pridero.splitter.range.KeyRange;
import com.pridero.splitter.range.NumberRange;
import com.pridero.splitter.range.Range;
import com.pridero.splitter.range.RegexRange;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSplitterTest {

    /**
     * Seven data rows with negative quantities, a quoted product holding a comma, and an empty day
     * in the last row.
     */
    public static final String SALES = "region,product,qty,price,day\n"
            + "east,apple,3,1.5,2024-01-02\n"
            + "west,pear,5,2.0,2024-01-03\n"
            + "east,pear,-2,2.0,2024-01-04\n"
            + "north,\"kiwi, gold\",1,3.25,2024-01-05\n"
            + "west,apple,3,1.5,2024-01-06\n"
            + "east,fig,9,4.0,2024-01-07\n"
            + "south,fig,-6,4.0,\n";

    /**
     * Expected first line of every part file.
     */
    static final String HEADER = "region,product,qty,price,day\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs the split, then returns the text of the named part file in the splitter's output
     * folder.
     */
    private String split(Splitter splitter, String part) throws Exception {
        splitter.split();
        return TestFiles.read(new File(splitter.getOutputPath(), part));
    }

    @Test
    public void splitsByRangesOfAColumn() throws Exception {
        String csv = TestFiles.write(folder.newFile(), SALES).getPath();
        // A null bound leaves that side open. qty 1, -2 and -6 fall under the upper bound 2 and go
        // to part 0, while 3, 5, 3 and 9 go to part 1, so only two files are made.
        Splitter byQty = new FileSplitter(csv, folder.getRoot() + "/qty",
                Arrays.<Range>asList(new NumberRange(null, 2), new NumberRange(3, null)), Arrays.asList("qty"));
        assertEquals(HEADER + "east,pear,-2,2.0,2024-01-04\nnorth,\"kiwi, gold\",1,3.25,2024-01-05\nsouth,fig,-6,4.0,\n",
                split(byQty, "0"));
        assertEquals(HEADER + "east,apple,3,1.5,2024-01-02\nwest,pear,5,2.0,2024-01-03\n"
                + "west,apple,3,1.5,2024-01-06\neast,fig,9,4.0,2024-01-07\n", TestFiles.read(new File(byQty.getOutputPath(), "1")));
        assertEquals(2, byQty.getOutputPath().list().length);

        // The key column is given as index 0 instead of a name. "south" would also fall in the "n"
        // range, but it lands in part 0 because the set range is listed first. The "a" to "m"
        // range catches east, and north and west go to part 2.
        Splitter byKey = new FileSplitter(csv, folder.getRoot() + "/key",
                Arrays.<Range>asList(new KeyRange(new HashSet<>(Arrays.asList("south")), null), new KeyRange("a", "m"),
                        new KeyRange("n", null)), new TIntArrayList(new int[]{0}));
        assertEquals(HEADER + "south,fig,-6,4.0,\n", split(byKey, "0"));
        assertEquals(HEADER + "east,apple,3,1.5,2024-01-02\neast,pear,-2,2.0,2024-01-04\neast,fig,9,4.0,2024-01-07\n",
                TestFiles.read(new File(byKey.getOutputPath(), "1")));
        assertEquals(HEADER + "west,pear,5,2.0,2024-01-03\nnorth,\"kiwi, gold\",1,3.25,2024-01-05\nwest,apple,3,1.5,2024-01-06\n",
                TestFiles.read(new File(byKey.getOutputPath(), "2")));

        // apple contains a "p" yet lands in part 1, so each pattern must match the whole value.
        // The quoted "kiwi, gold" is tested unquoted against "k.*".
        Splitter byRegex = new FileSplitter(csv, folder.getRoot() + "/regex",
                Arrays.<Range>asList(new RegexRange(new HashSet<>(Arrays.asList("p.*", "k.*")), null),
                        new RegexRange(Collections.singleton(".*"), null)), Arrays.asList("product"));
        assertEquals(HEADER + "west,pear,5,2.0,2024-01-03\neast,pear,-2,2.0,2024-01-04\nnorth,\"kiwi, gold\",1,3.25,2024-01-05\n",
                split(byRegex, "0"));
        assertTrue(TestFiles.read(new File(byRegex.getOutputPath(), "1")).startsWith(HEADER + "east,apple,3"));

        // The second argument is an exclusion set: part 0 takes any region except east and west.
        // Part 1 takes any region not matching "n.*", which catches east and west.
        Splitter byExclusion = new FileSplitter(csv, folder.getRoot() + "/exclusion",
                Arrays.<Range>asList(new KeyRange(null, new HashSet<>(Arrays.asList("east", "west"))),
                        new RegexRange(null, Collections.singleton("n.*"))), Arrays.asList("region"));
        assertEquals(HEADER + "north,\"kiwi, gold\",1,3.25,2024-01-05\nsouth,fig,-6,4.0,\n", split(byExclusion, "0"));
        assertTrue(TestFiles.read(new File(byExclusion.getOutputPath(), "1")).startsWith(HEADER + "east,apple,3,1.5,2024-01-02\nwest,pear"));
    }

    @Test
    public void refusesFilledOutputFolderAndMissingFile() throws Exception {
        String csv = TestFiles.write(folder.newFile(), SALES).getPath();
        File filled = folder.newFolder("filled");
        TestFiles.write(new File(filled, "old"), "x");
        try {
            // The split fails with SmelterException because the output folder already holds a
            // file; the message ends with the folder's absolute path.
            new FileSplitter(csv, filled.getPath(), Arrays.<Range>asList(new NumberRange(null, null)), Arrays.asList("qty")).split();
            fail("filled output folder");
        } catch (SmelterException e) {
            assertEquals("Output path contains files " + filled.getAbsolutePath(), e.getMessage());
        }
        File missing = new File(folder.getRoot(), "missing.csv");
        try {
            // A missing input file also fails at split, with its absolute path in the message.
            new FileSplitter(missing.getPath(), folder.getRoot() + "/out", Arrays.<Range>asList(new NumberRange(null, null)), Arrays.asList("qty")).split();
            fail("missing file");
        } catch (SmelterException e) {
            assertEquals("File does not exist " + missing.getAbsolutePath(), e.getMessage());
        }
    }
}
