/*
 * Tests DataFrame column type conversion and CSV writing against files in a JUnit temporary
 * folder. Each test writes CSV text with TestFiles.write and loads it into a DataFrame through
 * load. It then converts columns with asType or writes them with toCsv, and checks the values that
 * come back. The TemporaryFolder rule gives each test a fresh folder and removes it afterwards.
 */
package com.pridero.base;

import static org.junit.Assert.assertEquals;

import com.pridero.TestFiles;
import com.pridero.utils.DateUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TypeAndCsvTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a DataFrame from the path of a new temporary file holding text, whose first line is
     * taken as the header row.
     */
    private DataFrame load(String text) throws Exception {
        return new DataFrame(TestFiles.write(folder.newFile(), text).getPath());
    }

    @Test
    public void convertsEachTypeAndBackToStringKeepingEmptyCellsNull() throws Exception {
        // The second data row is seven empty cells, and every typed column is expected to hold
        // null for it rather than a zero or an empty value.
        DataFrame df = load("i,l,f,d,b,t,s\n7,9000000000,1.5,-2.25,3.125,2024-01-02,x\n,,,,,,\n");
        // types and cols are paired by index, so column "s" is never converted and stays a string
        // holding "x".
        List<Class> types = Arrays.<Class>asList(Integer.class, Long.class, Float.class, Double.class,
                BigDecimal.class, Date.class);
        List<String> cols = Arrays.asList("i", "l", "f", "d", "b", "t");
        for (int c = 0; c < cols.size(); c++) {
            df.asType(cols.get(c), types.get(c));
            assertEquals(types.get(c), df.getColumnDataType(cols.get(c)));
        }
        assertEquals(Arrays.asList(7, null), df.getColumnData("i"));
        // 9000000000 is beyond the int range, which is why this column is converted to Long.
        assertEquals(Arrays.asList(9000000000L, null), df.getColumnData("l"));
        assertEquals(Arrays.asList(1.5f, null), df.getColumnData("f"));
        assertEquals(Arrays.asList(-2.25, null), df.getColumnData("d"));
        assertEquals(Arrays.asList(new BigDecimal("3.125"), null), df.getColumnData("b"));
        assertEquals(Arrays.asList(DateUtil.parse("2024-01-02"), null), df.getColumnData("t"));
        // Only the five numeric columns count, so the Date column "t" and the unconverted "s" are
        // left out.
        assertEquals(Arrays.asList("i", "l", "f", "d", "b"), df.getNumberColumns());

        // Converting back to String gives the original cell text, for example 1.5f becomes "1.5"
        // and the Date becomes "2024-01-02".
        for (String col : cols) {
            df.asType(col, String.class);
        }
        assertEquals(Arrays.asList("7", "9000000000", "1.5", "-2.25", "3.125", "2024-01-02", "x"),
                Arrays.asList(df.getRowData(0)));
        // Null cells stay null after conversion to String; they do not become "null" or "".
        assertEquals(Arrays.asList(null, null, null, null, null, null, null), Arrays.asList(df.getRowData(1)));
    }

    @Test
    public void writesCsvThatReadsBack() throws Exception {
        DataFrame df = load("name,qty,note\n\"a, b\",3,\"x, y\"\nc,,\"z\nw\"\n");
        df.asType("qty", Integer.class);
        File out = new File(folder.getRoot(), "out.csv");

        df.toCsv(out.getPath());
        DataFrame back = new DataFrame(out.getPath());
        assertEquals(Arrays.asList("name", "qty", "note"), back.getColumns());
        assertEquals(Arrays.asList("a, b", "3", "x, y"), Arrays.asList(back.getRowData(0)));
        assertEquals(Arrays.asList("c", null, "z\nw"), Arrays.asList(back.getRowData(1)));

        df.toCsv(out.getPath(), Arrays.asList("qty", "name"));
        df.toCsv(out.getPath(), Arrays.asList("qty", "name"), true);
        assertEquals("qty,name\n3,\"a, b\"\n,c\n3,\"a, b\"\n,c", TestFiles.read(out));

        df.toCsv(out.getPath(), Arrays.asList("name", "qty"), ';', '\'', false);
        assertEquals("name;qty\n'a, b';'3'\n'c';''", TestFiles.read(out));

        df.toCsv(out.getPath(), Arrays.asList("name", "qty"), ',', '"', false);
        assertEquals(Arrays.asList("a, b", "c"), new DataFrame(out.getPath()).getColumnData("name"));
    }
}
