/*
 * Loads a sales CSV, converts three columns to typed values, then builds three derived frames:
 * rows matching an "or" query narrowed to three columns, per-region aggregates, and rows sorted by
 * quantity descending. The sorted frame is written to CSV and read back to print it.
 */
import com.pridero.base.DataFrame;
import com.pridero.base.SortMethod;

import java.util.Arrays;
import java.util.Date;

public class Example {
    public static void main(String[] args) throws Exception {
        DataFrame df = new DataFrame("example/sales.csv");
        df.asType("qty", Integer.class);
        df.asType("price", Double.class);
        df.asType("day", Date.class);

        DataFrame east = df.loc(df.where("region = \"east\" or qty > 4"), Arrays.asList("region", "product", "qty"));
        // The aggregation spec pairs each column with a function as "column:function", with pairs
        // separated by semicolons.
        DataFrame totals = df.groupby("region").aggregate("qty:sum;price:max");
        DataFrame sorted = df.sort("qty", SortMethod.DOWN);
        sorted.toCsv("target/sales-sorted.csv");

        System.out.println("east or qty > 4:\n" + east);
        System.out.println("per region:\n" + totals);
        System.out.println("written back:\n" + new DataFrame("target/sales-sorted.csv"));
    }
}
