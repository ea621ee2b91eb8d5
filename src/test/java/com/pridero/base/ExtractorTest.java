/*
 * Runs Extractor over a sales CSV that FileSplitter cuts into two part files by qty range,
 * checking statistics, queries, sorting and merging, grouping, map and joins across the parts.
 * Each test starts from the setUp fixture; the types map has qty read as Integer, while frames
 * read back from written files hold text.
 */
package com.pridero.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pridero.TestFiles;
import com.pridero.function.apply.AverageApplyFunction;
import com.pridero.function.map.AbsMapFunction;
import com.pridero.splitter.FileSplitter;
import com.pridero.splitter.FileSplitterTest;
import com.pridero.splitter.range.NumberRange;
import com.pridero.splitter.range.Range;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File splitDir;
    private File outDir;
    private Extractor extractor;
    private final Map<String, Class> types = Collections.<String, Class>singletonMap("qty", Integer.class);

    @Before
    public void setUp() throws Exception {
        String csv = TestFiles.write(folder.newFile("sales.csv"), FileSplitterTest.SALES).getPath();
        splitDir = new File(folder.getRoot(), "split");
        outDir = new File(folder.getRoot(), "out");
        // One NumberRange is open below and one open above, so rows are split on qty into two
        // parts.
        FileSplitter splitter = new FileSplitter(csv, splitDir.getPath(),
                Arrays.<Range>asList(new NumberRange(null, 2), new NumberRange(3, null)), Arrays.asList("qty"));
        extractor = new Extractor(csv, splitDir.getPath(), outDir.getPath(), splitter);
    }

    private DataFrame out(String name) {
        return new DataFrame(new File(outDir, name));
    }

    @Test
    public void computesStatisticsOverParts() {
        assertEquals(new HashSet<Object>(Arrays.asList("east", "west", "north", "south")), extractor.distinct("region", String.class));
        // The split directory already holds two files, so the first call that needs the parts
        // writes them.
        assertEquals(2, splitDir.list().length);
        // Seven rows sum to 13, so the mean is 13/7.
        assertEquals(13.0, extractor.sum("qty"), 0);
        assertEquals(13 / 7.0, extractor.mean("qty"), 1e-9);
        assertEquals(9.0, extractor.max("qty"), 0);
        assertEquals(-6.0, extractor.min("qty"), 0);
        // Passing Integer.class makes top and tail return Integer values.
        assertArrayEquals(new Object[]{9, 5, 3}, extractor.top("qty", Integer.class, 3));
        assertArrayEquals(new Object[]{-6, -2, 1}, extractor.tail("qty", Integer.class, 3));
    }

    @Test
    public void queriesPartsIntoFrameOrFile() {
        // qty > 3 keeps only the rows with 5 and 9, with just region and qty kept.
        DataFrame big = extractor.loc("qty > 3", Arrays.asList("region", "qty"), types);
        assertEquals(Arrays.asList(5, 9), big.getColumnData("qty"));
        assertEquals(Arrays.asList("west", "east"), big.getColumnData("region"));

        // A null column list keeps every column; the file read back holds qty as text such as
        // "-2".
        extractor.loc2File("region = east", null, "east.csv");
        assertEquals(Arrays.asList("-2", "3", "9"), out("east.csv").getColumnData("qty"));
        extractor.loc2File("region = west", Arrays.asList("product"), "west.csv");
        assertEquals(Arrays.asList("pear", "apple"), out("west.csv").getColumnData("product"));
    }

    @Test
    public void sortsPartsThenMerges() throws Exception {
        File sorted = new File(folder.getRoot(), "sorted.csv");
        // Sorting uses the Integer type, so -6 comes before -2, whereas as text "-2" would sort
        // first.
        extractor.sort(sorted, Arrays.asList("qty"), SortMethod.UP, types);
        assertEquals(Arrays.asList("-6", "-2", "1", "3", "3", "5", "9"), new DataFrame(sorted).getColumnData("qty"));

        Map<String, Class> k = Collections.<String, Class>singletonMap("k", Integer.class);
        File merged = new File(folder.getRoot(), "merged.csv");
        File[] up = {TestFiles.write(folder.newFile(), "k,v\n1,a\n2,b\n3,c\n8,d\n"), TestFiles.write(folder.newFile(), "k,v\n5,e\n6,f\n7,g\n9,h\n")};
        // Each input is already sorted on k, and the merged file has one header line above all
        // eight rows.
        extractor.mergeSort(up, merged, SortMethod.UP, Arrays.asList("k"), k, 1);
        assertEquals("k,v\n1,a\n2,b\n3,c\n5,e\n6,f\n7,g\n8,d\n9,h\n", TestFiles.read(merged));
        File[] down = {TestFiles.write(folder.newFile(), "k,v\n9,a\n8,b\n2,c\n"), TestFiles.write(folder.newFile(), "k,v\n7,d\n3,e\n3,f\n1,g\n")};
        // The list overload merges in descending order and keeps both rows with k 3.
        extractor.mergeSort(Arrays.asList(down), merged, SortMethod.DOWN, Arrays.asList("k"), k, 1);
        assertEquals(Arrays.asList("9", "8", "7", "3", "3", "2", "1"), new DataFrame(merged).getColumnData("k"));
    }

    @Test
    public void groupsAndMapsParts() throws Exception {
        Map<String, String> sum = new HashMap<>();
        sum.put("qty", "sum");
        extractor.groupby(Arrays.asList("region"), sum, types, "sum.csv");
        // Groups come out in region order, with no trailing newline.
        assertEquals("region,qty\neast,10\nnorth,1\nsouth,-6\nwest,8", TestFiles.read(new File(outDir, "sum.csv")));
        sum.put("qty", "count");
        extractor.groupby(Arrays.asList("region"), sum, types, "count.csv");
        assertEquals("region,qty\neast,3\nnorth,1\nsouth,1\nwest,2", TestFiles.read(new File(outDir, "count.csv")));

        extractor.groupby(Arrays.asList("region"), new AverageApplyFunction("qty"), types, "avg.csv");
        DataFrame avg = out("avg.csv");
        assertEquals(Arrays.asList("region", "qty"), avg.getColumns());
        // Averages are written as Double text such as "1.0".
        assertEquals(Arrays.asList("1.0", "-6.0", "4.0"), avg.loc(avg.where("region != east")).getColumnData("qty"));

        extractor.map(new AbsMapFunction(), Arrays.asList("qty"), Arrays.asList("abs_qty"), types);
        // map writes into the output directory; "0" is the first part, with qty replaced by
        // abs_qty.
        DataFrame part = out("0");
        assertEquals(Arrays.asList("region", "product", "price", "day", "abs_qty"), part.getColumns());
        assertEquals(Arrays.asList("2", "1", "6"), part.getColumnData("abs_qty"));
    }

    @Test
    public void joinsListsOfFiles() throws Exception {
        File[] left = {TestFiles.write(folder.newFile("l1.csv"), "k,a\n1,x\n2,y\n"), TestFiles.write(folder.newFile("l2.csv"), "k,a\n3,z\n")};
        File[] right = {TestFiles.write(folder.newFile("r1.csv"), "k,b\n1,p\n3,q\n"), TestFiles.write(folder.newFile("r2.csv"), "k,b\n4,s\n")};
        File joined = new File(folder.getRoot(), "joined.csv");

        // Keys 1 and 3 match across the files on both sides, while 2 and 4 do not.
        extractor.join(left, right, 1, Arrays.asList("k"), joined, "inner");
        DataFrame inner = new DataFrame(joined);
        assertEquals(Arrays.asList("k", "a", "b"), inner.getColumns());
        assertEquals(Arrays.asList("1", "3"), inner.getColumnData("k"));
        assertEquals(Arrays.asList("p", "q"), inner.getColumnData("b"));

        extractor.join(left, right, 1, Arrays.asList("k"), joined, "left");
        // The left join keeps row 2 with an empty b, which reads back as null.
        assertEquals("k,a,b\n1,x,p\n2,y,\n3,z,", TestFiles.read(joined));
        assertNull(new DataFrame(joined).getItem(2, 2));
    }
}
