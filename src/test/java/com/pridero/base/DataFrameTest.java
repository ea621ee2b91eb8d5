/*
 * Exercises DataFrame on a small sales CSV: loading with chosen columns and rows, queries and loc,
 * sorting, grouping, pivoting, joining, duplicates, statistics, map and in-place edits. sales() is
 * the shared fixture, also used by DataFrameRulesTest, and the expected values are worked out by
 * hand from its six rows.
 */
package com.pridero.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.pridero.TestFiles;
import com.pridero.exception.SmelterException;
import com.pridero.function.apply.AverageApplyFunction;
import com.pridero.function.apply.PercentageApplyFunction;
import com.pridero.function.map.AbsMapFunction;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFrameTest {

    /**
     * Row 3 quotes a product that holds a comma, and rows 0 and 5 are identical, which the
     * duplicate tests rely on.
     */
    static final String SALES = "region,product,qty,price,day\n"
            + "east,apple,3,1.5,2024-01-02\n"
            + "west,pear,5,2.0,2024-01-03\n"
            + "east,pear,-2,2.0,2024-01-04\n"
            + "north,\"kiwi, gold\",7,3.25,2024-01-05\n"
            + "west,apple,1,1.5,2024-01-06\n"
            + "east,apple,3,1.5,2024-01-02\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A fresh frame reads every column as String, so qty and price are converted here while day
     * stays text.
     */
    static DataFrame sales(TemporaryFolder folder) throws Exception {
        DataFrame df = new DataFrame(TestFiles.write(folder.newFile(), SALES).getPath());
        df.asType("qty", Integer.class);
        df.asType("price", Double.class);
        return df;
    }

    @Test
    public void loadsCsv() throws Exception {
        File csv = TestFiles.write(folder.newFile(), SALES);
        DataFrame df = new DataFrame(csv.getPath());
        assertEquals(Arrays.asList("region", "product", "qty", "price", "day"), df.getColumns());
        assertEquals(6, df.getSize());
        assertEquals(Arrays.asList("north", "kiwi, gold", "7", "3.25", "2024-01-05"), Arrays.asList(df.getRowData(3)));
        assertEquals(String.class, df.getColumnDataType("qty"));

        DataFrame chosen = new DataFrame(csv.getPath(), Arrays.asList(0, 2));
        assertEquals(Arrays.asList("region", "qty"), chosen.getColumns());
        assertEquals(Arrays.asList("east", "west", "east", "north", "west", "east"), chosen.getColumnData("region"));
        assertEquals(Arrays.asList("3", "5", "-2", "7", "1", "3"), chosen.getColumnData("qty"));

        // Rows 1 to 3 are both included, giving three products.
        DataFrame range = new DataFrame(csv.getPath(), 1, 3, Arrays.asList(1));
        assertEquals(Arrays.asList("pear", "pear", "kiwi, gold"), range.getColumnData("product"));

        // CRLF line ends and a last line with no newline must leave no stray characters and no
        // extra row.
        File crlfFile = TestFiles.write(folder.newFile(), "a,b\r\n1,x\r\n2,y");
        DataFrame crlf = new DataFrame(crlfFile);
        assertEquals(2, crlf.getSize());
        assertEquals(Arrays.asList("x", "y"), crlf.getColumnData("b"));
        assertEquals("INDEX: a,b\n0: 1, x\n1: 2, y\n", crlf.toString());
        assertEquals(Arrays.asList("x"), new DataFrame(crlfFile.getPath(), 0, 0, Arrays.asList(1)).getColumnData("b"));
        // A quoted line break stays inside the value instead of starting a new row.
        DataFrame lineBreak = new DataFrame(TestFiles.write(folder.newFile(), "a,b\n1,\"x\ny\"\n2,z\n").getPath());
        assertEquals(Arrays.asList("x\ny", "z"), lineBreak.getColumnData("b"));

        File missing = new File(folder.getRoot(), "missing.csv");
        try {
            new DataFrame(missing.getPath());
            fail("missing file");
        } catch (SmelterException e) {
            // A missing input raises SmelterException and must not create the file.
            assertFalse(missing.exists());
        }
    }

    @Test
    public void queriesRowsAndColumns() throws Exception {
        DataFrame df = sales(folder);
        // Rows 0, 1 and 5 have qty above 2 and price at most 2.0; row 3 fails on its 3.25 price.
        TIntArrayList rows = df.where("qty > 2 and price <= 2.0");
        assertEquals(new TIntArrayList(new int[]{0, 1, 5}), rows);

        DataFrame picked = df.loc(rows, Arrays.asList("region", "qty"));
        assertEquals(Arrays.asList("east", "west", "east"), picked.getColumnData("region"));
        // loc also takes an int array, a TIntHashSet with one column name, and a set of Integer
        // rows; a column list alone keeps all six rows.
        assertEquals(Arrays.asList(5), df.loc(new int[]{1}, Arrays.asList("qty")).getColumnData("qty"));
        assertEquals(Arrays.asList(-2), df.loc(new TIntHashSet(new int[]{2}), "qty").getColumnData("qty"));
        assertEquals(Arrays.asList(7), df.loc(new HashSet<>(Arrays.asList(3)), Arrays.asList("qty")).getColumnData("qty"));
        assertEquals(6, df.loc(Arrays.asList("day")).getSize());
        assertEquals(Arrays.asList(3, 5), df.first(2).getColumnData("qty"));
        assertEquals(Arrays.asList(1, 3), df.last(2).getColumnData("qty"));
        assertEquals("kiwi, gold", df.getItem(1, 3));
        assertArrayEquals(new Object[]{"west", 1}, df.getRowData(4, Arrays.asList("region", "qty")));
    }

    @Test
    public void sortsByColumnsUpAndDown() throws Exception {
        DataFrame df = sales(folder);
        // Columns are given as one comma-separated string; ties on region are ordered by qty, so
        // east runs -2, 3, 3.
        DataFrame up = df.sort("region,qty", SortMethod.UP);
        assertEquals(Arrays.asList("east", "east", "east", "north", "west", "west"), up.getColumnData("region"));
        assertEquals(Arrays.asList(-2, 3, 3, 7, 1, 5), up.getColumnData("qty"));
        DataFrame down = df.sort(Arrays.asList("qty"), SortMethod.DOWN);
        assertEquals(Arrays.asList(7, 5, 3, 3, 1, -2), down.getColumnData("qty"));
        assertEquals(Arrays.asList("north", "west", "east", "east", "west", "east"), down.getColumnData("region"));
    }

    @Test
    public void groupsAndAggregatesOrApplies() throws Exception {
        DataFrame df = sales(folder);
        // The spec is column:method pairs split by ";": east qty 3 - 2 + 3 = 4, west 5 + 1 = 6,
        // and the east price max is 2.0.
        DataFrame agg = df.groupby("region").aggregate("qty:sum;price:max");
        assertEquals(Arrays.asList("east", "north", "west"), agg.getColumnData("region"));
        assertEquals(Arrays.asList(4, 7, 6), agg.getColumnData("qty"));
        assertEquals(Arrays.asList(2.0, 3.25, 2.0), agg.getColumnData("price"));
        // With no column named, qty still receives the row counts 3, 1, 2.
        assertEquals(Arrays.asList(3, 1, 2), df.groupby("region").aggregate("count").getColumnData("qty"));
        Map<String, String> methods = new HashMap<>();
        methods.put("qty", "min");
        assertEquals(Arrays.asList(-2, 7, 1), df.groupby("region").aggregate(methods).getColumnData("qty"));

        DataFrame avg = df.groupby("region").apply(new AverageApplyFunction("qty"));
        assertEquals(Arrays.asList(4 / 3.0, 7.0, 3.0), avg.getColumnData("qty"));
        // Given only the class, the average covers qty and price but drops day; west price is (2.0
        // + 1.5) / 2 = 1.75.
        DataFrame byClass = df.groupby("region").apply(AverageApplyFunction.class);
        assertEquals(Arrays.asList("region", "qty", "price"), byClass.getColumns());
        assertEquals(Arrays.asList(4 / 3.0, 7.0, 3.0), byClass.getColumnData("qty"));
        assertEquals(Arrays.asList(5 / 3.0, 3.25, 1.75), byClass.getColumnData("price"));
        DataFrame pct = df.groupby(Arrays.asList("region")).apply(new PercentageApplyFunction("qty"));
        // Rows keep their count but come out grouped by region, each qty divided by its group
        // total: east 3/4, -2/4, 3/4, north 7/7, west 5/6, 1/6.
        assertEquals(Arrays.asList(0.75, -0.5, 0.75, 1.0, 5 / 6.0, 1 / 6.0), pct.getColumnData("qty"));
    }

    @Test
    public void pivotsIndexByColumnValues() throws Exception {
        DataFrame pivot = sales(folder).pivot("region", "product", "qty", "sum");
        // Pivot columns are named by product plus "_qty" and follow the first appearance of each
        // product.
        assertEquals(Arrays.asList("region", "apple_qty", "pear_qty", "kiwi, gold_qty"), pivot.getColumns());
        // East apple sums 3 + 3 = 6, and east has no kiwi row, so that cell is null.
        assertEquals(Arrays.asList("east", 6, -2, null), Arrays.asList(pivot.getRowData(0)));
        assertEquals(Arrays.asList("west", 1, 5, null), Arrays.asList(pivot.getRowData(2)));
    }

    @Test
    public void joinsAndConcatenates() throws Exception {
        DataFrame df = sales(folder);
        DataFrame bosses = new DataFrame(TestFiles.write(folder.newFile(), "region,boss\neast,ann\nsouth,bob\n"));
        DataFrame joined = df.join(bosses, "region");
        assertEquals(new HashSet<>(Arrays.asList("region", "product", "qty", "price", "day", "boss")), new HashSet<>(joined.getColumns()));
        // Only east appears on both sides, so the three east rows each get the east boss.
        assertEquals(Arrays.asList("ann", "ann", "ann"), joined.getColumnData("boss"));
        // With no key given the result still has three rows, as with a join on region, the only
        // shared column.
        assertEquals(3, df.join(bosses).getSize());

        DataFrame all = df.first(1).concat(bosses);
        // concat stacks rows and takes the union of columns, filling cells a side lacks with null.
        assertEquals(Arrays.asList("east", "east", "south"), all.getColumnData("region"));
        assertEquals(Arrays.asList(null, "ann", "bob"), all.getColumnData("boss"));
        assertEquals(Arrays.asList(3, null, null), all.getColumnData("qty"));
    }

    @Test
    public void findsAndDropsDuplicates() throws Exception {
        DataFrame df = sales(folder);
        assertEquals(new TIntArrayList(new int[]{5}), df.getDuplicates());
        List<String> key = Arrays.asList("region", "product");
        assertEquals(new TIntArrayList(new int[]{5}), df.getDuplicatesWithMd5(key, "first"));
        // Keyed on region and product, "first" keeps row 0 and reports 5, while "last" keeps row 5
        // and reports 0.
        assertEquals(new TIntArrayList(new int[]{0}), df.getDuplicatesWithMd5(key, "last"));

        DataFrame byProduct = df.clone();
        byProduct.dropDuplicates(Arrays.asList("product"));
        // Keeping the first row per product leaves apple, pear and kiwi in first-appearance order.
        assertEquals(Arrays.asList("apple", "pear", "kiwi, gold"), byProduct.getColumnData("product"));
        df.dropDuplicatesWithMd5();
        assertEquals(5, df.getSize());
        df.dropDuplicates();
        assertEquals(5, df.getSize());

        // The cells "ab","c" and "a","bc" join to the same text, so these rows show both checks
        // keep cell boundaries apart.
        DataFrame apart = new DataFrame(TestFiles.write(folder.newFile(), "a,b,c\nab,c,1\na,bc,1\n").getPath());
        assertEquals(new TIntArrayList(), apart.getDuplicates());
        assertEquals(new TIntArrayList(), apart.getDuplicatesWithMd5(Arrays.asList("a", "b"), "first"));
    }

    @Test
    public void computesStatistics() throws Exception {
        DataFrame df = sales(folder);
        assertEquals(17, df.sum("qty"));
        assertEquals(17 / 6.0, df.mean("qty"), 1e-9);
        double mean = 17 / 6.0;
        double squares = 0;
        for (int q : new int[]{3, 5, -2, 7, 1, 3}) {
            squares += (q - mean) * (q - mean);
        }
        // The divisor 5 is n - 1, the sample standard deviation over six values.
        assertEquals(Math.sqrt(squares / 5), df.std("qty"), 1e-9);
        assertEquals(7, df.max("qty"));
        assertEquals(1.5, df.min("price"));
        DataFrame describe = df.describe();
        assertEquals(Arrays.asList("mean", "std"), describe.getIndex());
        assertEquals(Arrays.asList(mean, Math.sqrt(squares / 5)), describe.getColumnData("qty"));
        assertArrayEquals(new Object[]{7, 5}, df.top("qty", 2));
        assertArrayEquals(new Object[]{-2, 1}, df.tail("qty", 2));
        // tailRows gives the row positions of the two smallest values, -2 in row 2 and 1 in row 4.
        assertEquals(new TIntArrayList(new int[]{2, 4}), df.tailRows(Arrays.asList("qty"), 2));
        assertEquals(new HashSet<>(Arrays.asList("east", "west", "north")), df.distinct("region"));
        // The blank data line adds nothing, so the sum is 2 + 3 = 5.
        DataFrame gaps = new DataFrame(TestFiles.write(folder.newFile(), "a\n\n2\n3\n").getPath());
        gaps.asType("a", Integer.class);
        assertEquals(5, gaps.sum("a"));
    }

    @Test
    public void mapsColumnsIntoNewColumns() throws Exception {
        DataFrame df = sales(folder);
        // The source column qty is removed and abs_qty appended last, keeping the Integer type.
        df.map(new AbsMapFunction(), Arrays.asList("qty"), Arrays.asList("abs_qty"));
        assertEquals(Arrays.asList("region", "product", "price", "day", "abs_qty"), df.getColumns());
        assertEquals(Integer.class, df.getColumnDataType("abs_qty"));
        assertEquals(Arrays.asList(3, 5, 2, 7, 1, 3), df.getColumnData("abs_qty"));
    }

    @Test
    public void editsFrame() throws Exception {
        DataFrame df = sales(folder);
        DataFrame copy = df.clone();
        df.add("total", "qty", "price");
        assertEquals(Double.class, df.getColumnDataType("total"));
        // Integer qty plus Double price gives Double: 3 + 1.5 = 4.5 and -2 + 2.0 = 0.0.
        assertEquals(Arrays.asList(4.5, 7.0, 0.0, 10.25, 2.5, 4.5), df.getColumnData("total"));

        // Each edit works on the current shape: after row 0 is gone, setItem(2, 0) sets qty of the
        // former row 1 from 5 to 42.
        df.removeRow(0);
        df.removeColumn("day");
        df.setItem(2, 0, (Object) 42);
        df.renameColumns(Pair.of("qty", "q"));
        df.addColumn("note");
        // A list row fills columns in order, the text "8" comes back as Integer 8 in q, and the
        // columns after it stay null.
        df.addRow(Arrays.<Object>asList("south", "fig", "8"));
        Map<String, Object> row = new HashMap<>();
        row.put("region", "up");
        row.put("rank", 1);
        // A map row places values by name and adds rank as a new last column.
        df.addRow(row);
        df.fillNull("q", 0);
        assertEquals(Arrays.asList("region", "product", "q", "price", "total", "note", "rank"), df.getColumns());
        assertEquals(Arrays.asList(42, -2, 7, 1, 3, 8, 0), df.getColumnData("q"));
        assertEquals(Arrays.asList("up", null, 0, null, null, null, 1), Arrays.asList(df.getRowData(6)));
        // The clone keeps six rows and five columns, so none of these edits reach it.
        assertEquals(6, copy.getSize());
        assertEquals(5, copy.getColumns().size());

        DataFrame single = copy.loc(Arrays.asList("qty"));
        // Removing column 0 row 1 drops the 5 and shifts the later values up one place.
        single.removeItem(0, 1);
        assertEquals(Arrays.asList(3, -2, 7, 1, 3), single.getColumnData("qty"));
        copy.addColumn("n", Arrays.asList(1L, null, 3L, 4L, 5L, 6L));
        assertEquals(Arrays.asList(1L, null, 3L), copy.first(3).getColumnData("n"));
        DataFrame grown = copy.loc(Arrays.asList("region"));
        // A column longer than the frame grows it to seven rows with region padded by null, and
        // the added row lands after that.
        grown.addColumn("n", Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        grown.addRow(Arrays.<Object>asList("x", 8));
        assertEquals(Arrays.asList(null, "x"), grown.last(2).getColumnData("region"));
    }
}
