/*
 * Checks DataFrame rules against the six-row sales frame from DataFrameTest: the where query
 * grammar, pivot by method name, without a method and with pivot functions, and the four join
 * kinds with their column suffixes. getItem takes the column first and then the row.
 */
package com.pridero.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pridero.TestFiles;
import com.pridero.exception.SmelterException;
import com.pridero.function.pivot.DistinctPivotFunction;
import com.pridero.function.pivot.MeanPivotFunction;
import com.pridero.function.pivot.PercentagePivotFunction;
import com.pridero.function.pivot.PowSumPivotFunction;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFrameRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static TIntArrayList rows(int... rows) {
        return new TIntArrayList(rows);
    }

    @Test
    public void parsesQueries() throws Exception {
        DataFrame df = DataFrameTest.sales(folder);
        // Quoted values are taken whole, so the comma, "and" and "or" inside quotes are not read
        // as syntax; "apple and pear" matches no row.
        assertEquals(rows(3), df.where("product = \"kiwi, gold\""));
        assertEquals(rows(3), df.where("qty > 6 and product = \"kiwi, gold\""));
        assertEquals(rows(), df.where("product = \"apple and pear\""));
        assertEquals(rows(3), df.where("product = \"apple or pear\" or qty >= 7"));
        assertEquals(rows(0, 1, 5), df.where("(region = east or region = west) and qty >= 3"));
        // The expected order puts east rows 0, 2, 5 from the left branch before row 1, the west
        // pear with qty 5, from the right branch.
        assertEquals(rows(0, 2, 5, 1), df.where("region = east or (qty < 7 and qty != 1 and product = pear)"));
        assertEquals(rows(0, 1, 2, 4, 5), df.where("product in [apple, pear]"));
        assertEquals(rows(3), df.where("product not in [apple, pear]"));
        // West contains an e yet is not returned, so the pattern is not matched anywhere inside
        // the value.
        assertEquals(rows(0, 2, 5), df.where("region like e.*"));

        // The empty kind in the first data line is read as null.
        DataFrame gaps = new DataFrame(TestFiles.write(folder.newFile(), "a,kind\n1,\n2,x\n"));
        assertEquals(rows(0), gaps.where("kind is null"));
        assertEquals(rows(1), gaps.where("kind is not null"));
        try {
            df.where("nope = 1");
            fail("unknown column");
        } catch (SmelterException e) {
            assertEquals("SmelterException: Wrong column. Wrong column nope", e.getMessage());
        }
    }

    @Test
    public void pivotsWithEachMethod() throws Exception {
        DataFrame df = DataFrameTest.sales(folder);
        String[] methods = {"sum", "max", "min", "first", "last", "count", "mean"};
        // West has qty 5 then 1, so sum 6, max 5, min 1, first 5, last 1, count 2, mean 3;
        // getItem(1, 2) is qty in the third row because index values come out sorted.
        Object[] west = {6, 5, 1, 5, 1, 2, 3};
        for (int m = 0; m < methods.length; m++) {
            DataFrame pivot = df.pivot("region", null, "qty", methods[m]);
            assertEquals(methods[m], Arrays.asList("east", "north", "west"), pivot.getColumnData("region"));
            assertEquals(methods[m], west[m], pivot.getItem(1, 2));
        }
        // With no values column every other column is pivoted, giving names such as east_qty and
        // east_price; kiwi has no east row, so its east_qty is null.
        DataFrame numbers = df.pivot(Arrays.asList("product"), Arrays.asList("region"), "max");
        assertEquals(Arrays.asList("apple", "kiwi, gold", "pear"), numbers.getColumnData("product"));
        assertEquals(Arrays.asList(3, null, 2.0), Arrays.asList(numbers.getItem(numbers.getColumns().indexOf("east_qty"), 0),
                numbers.getItem(numbers.getColumns().indexOf("east_qty"), 1), numbers.getItem(numbers.getColumns().indexOf("east_price"), 2)));

        // Without an index everything falls into one row: apple 3 + 1 + 3 = 7, pear 5 - 2 = 3,
        // kiwi 7.
        DataFrame noIndex = df.pivot(null, "product", "qty", "sum");
        assertEquals(1, noIndex.getSize());
        assertEquals(Arrays.asList(7, 3, 7), Arrays.asList(noIndex.getRowData(0, Arrays.asList("apple_qty", "pear_qty", "kiwi, gold_qty"))));
        try {
            df.groupby("region").aggregate("median");
            fail("unsupported aggregate");
        } catch (SmelterException e) {
            assertEquals("SmelterException: Unsupported operation. Supported methods: sum, max, min, first, last", e.getMessage());
        }
    }

    @Test
    public void pivotWithoutMethodKeepsEveryValue() throws Exception {
        DataFrame df = DataFrameTest.sales(folder);
        DataFrame qty = df.pivot("region", "product", "qty");
        // East has two apple rows with qty 3, so the cell holds both as an array, while the single
        // west pear value 5 stays a plain Integer.
        assertArrayEquals(new Object[]{3, 3}, (Object[]) qty.getItem(1, 0));
        assertEquals(5, qty.getItem(2, 2));
        File out = new File(folder.getRoot(), "pivot.csv");
        qty.toCsv(out.getPath(), Arrays.asList("region", "apple_qty"));
        // Array cells are written joined by ";", a missing cell stays empty, and the file has no
        // trailing newline.
        assertEquals("region,apple_qty\neast,3;3\nnorth,\nwest,1", TestFiles.read(out));

        // day is still a String column, and its text values pivot the same way, with duplicates
        // kept.
        DataFrame days = df.pivot("region", "product", "day");
        assertArrayEquals(new Object[]{"2024-01-02", "2024-01-02"}, (Object[]) days.getItem(1, 0));
        assertEquals("2024-01-06", days.getItem(1, 2));
        assertEquals("2024-01-03", days.getItem(2, 2));
    }

    @Test
    public void pivotsWithFunctions() throws Exception {
        DataFrame df = DataFrameTest.sales(folder);
        List<String> index = Arrays.asList("region");
        List<String> product = Arrays.asList("product");
        List<String> qty = Arrays.asList("qty");
        assertEquals(3, df.pivot(index, product, qty, new DistinctPivotFunction(index)).getItem(1, 0));
        DataFrame days = df.pivot("region", "product", "day", new DistinctPivotFunction(index));
        assertEquals("2024-01-02", days.getItem(1, 0));
        // East averages (3 - 2 + 3) / 3 = 4/3 yet is expected as 1, so with these arguments the
        // mean comes back as an Integer.
        assertEquals(Arrays.asList(1, 7, 3), df.pivot("region", null, "qty", new MeanPivotFunction(index, true)).getColumnData("qty"));
        DataFrame pow = df.pivot("region", "product", "qty", new PowSumPivotFunction("region", 2));
        // East apple gives 3² + 3² = 18 and east pear (-2)² = 4.
        assertEquals(Arrays.asList(18, 4), Arrays.asList(pow.getItem(1, 0), pow.getItem(2, 0)));
        DataFrame pct = df.pivot("region", "product", "qty", new PercentagePivotFunction(index));
        // Each cell is divided by its region's total: west has apple 1 and pear 5 out of 6.
        assertEquals(Arrays.asList(1 / 6.0, 5 / 6.0), Arrays.asList(pct.getItem(1, 2), pct.getItem(2, 2)));
    }

    @Test
    public void joinsEachWayWithSuffixes() throws Exception {
        // Both frames have qty, so that clash gets the given suffixes while the key region stays
        // single.
        DataFrame left = DataFrameTest.sales(folder).loc(Arrays.asList("region", "qty"));
        DataFrame right = new DataFrame(TestFiles.write(folder.newFile(), "region,qty,boss\neast,10,ann\nsouth,20,bob\n"));
        right.asType("qty", Integer.class);
        List<String> on = Arrays.asList("region");
        List<String> named = Arrays.asList("region", "qty_l", "qty_r", "boss");

        DataFrame inner = left.join(right, "inner", on, "_l", "_r");
        assertEquals(new HashSet<>(named), new HashSet<>(inner.getColumns()));
        // The three east rows each match the one east row on the right, so qty_r repeats 10.
        assertEquals(Arrays.asList(3, -2, 3), inner.getColumnData("qty_l"));
        assertEquals(Arrays.asList(10, 10, 10), inner.getColumnData("qty_r"));

        DataFrame leftJoin = left.join(right, "left", on, "_l", "_r");
        assertEquals(6, leftJoin.getSize());
        assertEquals(Arrays.asList(null, null), leftJoin.loc(leftJoin.where("region = west")).getColumnData("boss"));

        DataFrame rightJoin = left.join(right, "right", on, "_l", "_r");
        assertEquals(new HashSet<>(named), new HashSet<>(rightJoin.getColumns()));
        assertEquals(4, rightJoin.getSize());
        // South comes only from the right, so its qty_l is null.
        assertEquals(Arrays.asList("south", null, 20, "bob"), Arrays.asList(rightJoin.loc(rightJoin.where("region = south")).getRowData(0, named)));

        // Null suffixes fall back to _x and _y; the outer result is the 6 left rows plus the
        // unmatched south row.
        DataFrame outer = left.join(right, "outer", on, null, null);
        List<String> defaults = Arrays.asList("region", "qty_x", "qty_y", "boss");
        assertEquals(new HashSet<>(defaults), new HashSet<>(outer.getColumns()));
        assertEquals(7, outer.getSize());
        assertEquals(Arrays.asList("south", null, 20, "bob"), Arrays.asList(outer.loc(outer.where("region = south")).getRowData(0, defaults)));
        assertEquals(Arrays.asList("north", 7, null, null), Arrays.asList(outer.loc(outer.where("region = north")).getRowData(0, defaults)));
        try {
            left.join(right, "cross", on, null, null);
            fail("unsupported join");
        } catch (SmelterException e) {
            assertEquals("SmelterException: Wrong join method. Supported methods: inner outer left, right, but input cross", e.getMessage());
        }
    }
}
