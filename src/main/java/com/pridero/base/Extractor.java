/*
 * Runs column queries and transforms over a large CSV dataset that a Splitter has cut into part
 * files, loading one part at a time as a DataFrame and combining the per-part results. Most
 * operations get their parts from getSplittedFiles, which runs the split on first use, so no
 * separate split call is needed. Aggregates such as sum, mean, max, min, distinct, top and tail
 * fold part results in memory and return them. loc2File, map and groupby write CSV into
 * outputPath; join writes to a given file. sort writes each sorted part into outputPath and then
 * merges those parts in bounded batches into one target file through mergeSort.
 */
package com.pridero.base;

import com.pridero.comparator.RowComparator;
import com.pridero.exception.SmelterException;
import com.pridero.function.apply.ApplyFunction;
import com.pridero.function.map.MapFunction;
import com.pridero.io.LineFileReader;
import com.pridero.io.LineFileWriter;
import com.pridero.splitter.Splitter;
import com.pridero.utils.AssertUtility;
import com.pridero.utils.ByteUtil;
import com.pridero.utils.CloseableUtility;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Extractor {
    /**
     * Total row budget for one merge round across all sorted part files; sort divides it by the
     * file count, so 8 parts read 100000 / 8 = 12500 rows each per round.
     */
    public static final int MERGE_SORT_DF_ROW_SIZE = 100000;
    private String file;
    private String splitPath;
    private File outputPath;
    private Splitter splitter;

    private static int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    public Extractor(String file, String spitPath, String outputPath, Splitter splitter) {
        this.file = file;
        // Normalised to end in "/".
        this.splitPath = spitPath.endsWith("/") ? spitPath : spitPath + "/";
        this.outputPath = new File(outputPath);
        this.splitter = splitter;

        // Creates the output directory when it is missing; listFiles is only reached when the path
        // exists.
        if (!this.outputPath.exists() || this.outputPath.listFiles().length <= 0) {
            this.outputPath.mkdirs();
        }
    }

    public void split() {
        this.splitter.split();
    }

    /**
     * Lists splitPath and, when that gives null (no such directory) or no files, runs the splitter
     * and lists the splitter's own output path instead, so the parts may come from a directory
     * other than splitPath.
     */
    private File[] getSplittedFiles() {
        File[] files = new File(this.splitPath).listFiles();
        if (files == null || files.length == 0) {
            this.split();
            files = this.splitter.getOutputPath().listFiles();
        }

        return files;
    }

    /**
     * Unless the column is wanted as String, each part converts it first, so the set holds typed
     * values; the HashSet removes values repeated across parts.
     */
    public Set<Object> distinct(String column, Class clazz) {
        File[] files = getSplittedFiles();
        Set resut = new HashSet<>();
        for (File f : files) {
            DataFrame df = new DataFrame(f);
            if (String.class != clazz) {
                df.asType(column, clazz);
            }
            resut.addAll(df.distinct(column));
        }

        return resut;
    }

    /**
     * The total stays null until some part yields a non-null sum, so a leading part with a null
     * sum is simply replaced by the next one; null is returned when no part has a sum.
     */
    public Double sum(String column) {
        File[] files = getSplittedFiles();
        Double sum = null;
        for (File f : files) {
            DataFrame df = new DataFrame(f);
            df.asType(column, Double.class);
            if (sum == null) {
                sum = (Double) df.sum(column);
            }
            else {
                Double s = (Double) df.sum(column);
                if (s != null) {
                    sum += s;
                }
            }
        }

        return sum;
    }

    /**
     * Divides the sum over all parts by the row count over all parts, e.g. parts with sums 10 and
     * 20 and 2 and 3 rows give 30 / 5 = 6.0; with no sum at all it returns null before dividing.
     */
    public Double mean(String column) {
        File[] files = getSplittedFiles();
        Double sum = null;
        Integer size = null;
        for (File f : files) {
            DataFrame df = new DataFrame(f);
            df.asType(column, Double.class);
            if (sum == null) {
                sum = (Double) df.sum(column);
            }
            else {
                Double s = (Double) df.sum(column);
                if (s != null) {
                    sum += s;
                }
            }

            if (size == null) {
                size = df.getSize();
            }
            else {
                size += df.getSize();
            }
        }

        return sum == null ? null : sum / size;
    }

    /**
     * Keeps the largest per-part maximum, ignoring parts whose maximum is null.
     */
    public Double max(String column) {
        File[] files = getSplittedFiles();
        Double max = null;
        for (File f : files) {
            DataFrame df = new DataFrame(f);
            df.asType(column, Double.class);
            if (max == null) {
                max = (Double) df.max(column);
            }
            else {
                Double m = (Double) df.max(column);
                if (m != null && m > max) {
                    max = m;
                }
            }
        }

        return max;
    }

    /**
     * Keeps the smallest per-part minimum, ignoring parts whose minimum is null.
     */
    public Double min(String column) {
        File[] files = getSplittedFiles();
        Double min = null;
        for (File f : files) {
            DataFrame df = new DataFrame(f);
            df.asType(column, Double.class);
            if (min == null) {
                min = (Double) df.min(column);
            }
            else {
                Double m = (Double) df.min(column);
                if (m != null && m < min) {
                    min = m;
                }
            }
        }

        return min;
    }

    /**
     * Gathers each part's top values into a TreeSet, which sorts them naturally and drops
     * duplicates, then reads from the high end: for number 3 and parts giving {9,7,5} and {8,7,2},
     * the set is {2,5,7,8,9} and the result is [9,8,7].
     */
    public Object[] top(String column, Class clazz, int number) {
        File[] files = getSplittedFiles();
        Set topN = new TreeSet();
        for (File f : files) {
            DataFrame df = new DataFrame(f);
            df.asType(column, clazz);
            Object[] top = df.top(column, number);
            for (Object o : top) {
                topN.add(o);
            }
        }

        // The array always has length number; slots stay null when fewer distinct values exist.
        Object[] result = new Object[number];
        Object[] objects = topN.toArray(new Object[0]);
        for (int i = 0, c = objects.length - 1; c >= 0 && i < number; i++, c--) {
            result[i] = objects[c];
        }

        return result;
    }

    /**
     * Same merge as top but reads the TreeSet from its low end, giving the smallest distinct
     * values ascending, with null padding when there are fewer than number.
     */
    public Object[] tail(String column, Class clazz, int number) {
        File[] files = getSplittedFiles();
        Set tailN = new TreeSet();
        for (File f : files) {
            DataFrame df = new DataFrame(f);
            df.asType(column, clazz);
            Object[] tail = df.tail(column, number);
            for (Object o : tail) {
                tailN.add(o);
            }
        }

        Object[] result = new Object[number];
        int i = 0;
        for (Object o : tailN) {
            if (i < number) {
                result[i] = o;
                i += 1;
            }
            else {
                break;
            }
        }

        return result;
    }

    public DataFrame loc(String query, List<String> columns) {
        return this.loc(query, columns, null);
    }

    /**
     * Converts the listed column types, filters each part with where(query), keeps only the given
     * columns when some are listed, and concatenates parts in listing order; null when there are
     * no parts.
     */
    public DataFrame loc(String query, List<String> columns, Map<String, Class> columnType) {
        DataFrame result = null;
        File[] files = getSplittedFiles();
        try {
            for (File f : files) {
                DataFrame df = new DataFrame(f);
                if (columnType != null) {
                    for (Map.Entry<String, Class> entry : columnType.entrySet()) {
                        df.asType(entry.getKey(), entry.getValue());
                    }
                }
                if (columns != null && columns.size() != 0) {
                    df = df.loc(df.where(query), columns);
                }
                else {
                    df = df.loc(df.where(query));
                }
                if (result == null) {
                    result = df;
                }
                else {
                    result = result.concat(df);
                }
            }

            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SmelterException("Failed to get target data", e);
        }
    }

    /**
     * Streams each part's matching rows into outputPath/file instead of holding them all: the
     * first part overwrites the file and later parts append.
     */
    public void loc2File(String query, List<String> columns, Map<String, Class> columnType, String file) {
        File[] files = getSplittedFiles();
        List<String> cols = columns;
        boolean append = false;
        try {
            for (File f : files) {
                DataFrame df = new DataFrame(f);
                if (columnType != null) {
                    for (Map.Entry<String, Class> entry : columnType.entrySet()) {
                        df.asType(entry.getKey(), entry.getValue());
                    }
                }
                if (columns != null && columns.size() != 0) {
                    df = df.loc(df.where(query), columns);
                }
                else {
                    df = df.loc(df.where(query));
                }
                // Fixing the column list from the first part makes every later part write the same
                // columns in the same order.
                if (cols == null) {
                    cols = df.getColumns();
                }
                df.toCsv(this.outputPath.getAbsolutePath() + "/" + file, cols, append);
                append = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SmelterException("Failed to get target data", e);
        }
    }

    public void loc2File(String query, List<String> columns, String file) {
        this.loc2File(query, columns, null, file);
    }

    /**
     * First sorts each part on its own and writes it under its own file name into outputPath, then
     * merges those sorted files into targetFile.
     */
    public void sort(File targetFile, List<String> sortColumns, SortMethod method, Map<String, Class> columnTypes) {
        File[] files = this.getSplittedFiles();
        List<File> sortedFiles = new ArrayList<>();
        try {
            for (File f : files) {
                DataFrame df = new DataFrame(f);

                if (columnTypes != null) {
                    for (Map.Entry<String, Class> entry : columnTypes.entrySet()) {
                        df.asType(entry.getKey(), entry.getValue());
                    }
                }
                df = df.sort(sortColumns, method);
                String outFile = this.outputPath.getAbsolutePath() + "/" + f.getName();
                df.toCsv(outFile);
                sortedFiles.add(new File(outFile));
            }
            // Integer division spreads the round budget over the files; no sorted files makes this
            // divide by zero, which reaches the caller as SmelterException.
            int rowSize = MERGE_SORT_DF_ROW_SIZE / sortedFiles.size();
            this.mergeSort(sortedFiles, targetFile, method, sortColumns, columnTypes, rowSize);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SmelterException("Failed to get target data", e);
        }
    }

    public void mergeSort(List<File> files, File targetFile, SortMethod method, List<String> sortColumns, Map<String, Class> columnTyps, int rowSize) {
        this.mergeSort(files.toArray(new File[0]), targetFile, method, sortColumns, columnTyps, rowSize);
    }

    /**
     * K-way merge of files that are each already sorted by sortColumns in the same method, reading
     * at most rowSize rows per file per round into one shared DataFrame.
     */
    public void mergeSort(File[] files, File targetFile, SortMethod method, List<String> sortColumns, Map<String, Class> columnTyps, int rowSize) {
        List<LineFileReader> readers = new ArrayList<>();
        LineFileWriter writer = null;
        try {
            DataFrame df = new DataFrame();
            List rowDataMap = new ArrayList();
            String[] headers = null;

            // The target is opened without append, so it is rewritten from the start.
            writer = new LineFileWriter(targetFile, false);
            for (int i = 0; i < files.length; i++) {
                LineFileReader reader = new LineFileReader(files[i]);
                // Files with no lines are never added to readers and so take no part in the merge.
                if (reader.hasNext()) {
                    byte[] row = reader.next();
                    // The first file's header line is written once to the target and defines the
                    // columns; every later header must split into the same names in the same
                    // order.
                    if (headers == null) {
                        headers = new String(row).split(",");
                        writer.write(row);
                    }
                    else {
                        String[] newHeaders = new String(row).split(",");
                        AssertUtility.assertIsTrue(Arrays.equals(headers, newHeaders), "Files have different columns");
                    }

                    // Columns are added only once, from the first header.
                    if (df.getColumns().size() == 0) {
                        for (String col : headers) {
                            df.addColumn(col);
                        }
                    }

                    readers.add(reader);
                }
            }

            // leftRows holds indices of rows held back for the next round; lastRows holds, for
            // each file with rows still unread, the buffer index of the last row taken from it
            // this round.
            TIntHashSet leftRows = new TIntHashSet();
            TIntArrayList lastRows = new TIntArrayList();
            RowComparator comparator = new RowComparator(method);
            int iterateTime = 0;
            while (this.hasNext(readers)) {
                // Prints a progress line to standard output for every round.
                System.out.println("--------- iterateTime " + iterateTime++);
                for (int i = 0; i < readers.size(); i++) {
                    int r = 0;
                    LineFileReader reader = readers.get(i);
                    while (reader.hasNext() && r < rowSize) {
                        r++;
                        List<String> rowData = ByteUtil.getColumns(reader.next());

                        // Only the first headers.length values of a line are kept, in header
                        // order; the row list is cleared after addRow for the next line.
                        for (int c = 0; c < headers.length; c++) {
                            rowDataMap.add(rowData.get(c));
                        }

                        df.addRow(rowDataMap);
                        rowDataMap.clear();
                    }
                    if (reader.hasNext()) {
                        // The row just added is this file's furthest row so far; recorded only
                        // when the file still has more.
                        lastRows.add(df.getSize() - 1);
                    }
                }

                // Types are applied to the whole buffer each round, which also covers rows held
                // over from the last round.
                if (columnTyps != null) {
                    for (Map.Entry<String, Class> entry : columnTyps.entrySet()) {
                        df.asType(entry.getKey(), entry.getValue());
                    }
                }
                // the first in sort order of the last rows read from the files with rows left
                Object[] bound = null;
                for (int i = 0; i < lastRows.size(); i++) {
                    // The bound must be found before sorting, since the indices in lastRows point
                    // into the unsorted buffer.
                    Object[] last = df.getRowData(lastRows.get(i), sortColumns);
                    if (bound == null || comparator.compare(last, bound) < 0) {
                        bound = last;
                    }
                }
                lastRows.clear();
                df = df.sort(sortColumns, method);
                
                // When every file is drained, the whole buffer is final, so hold-back is skipped
                // and the last loop writes it; otherwise some file had rows left after its batch,
                // so lastRows was not empty and bound is set.
                if (!this.hasNext(readers)) {
                    break;
                }

                // hold back the trailing rows that sort after that bound: rows still unread may come before them
                for (int i = df.getSize() - 1; i >= 0 && comparator.compare(df.getRowData(i, sortColumns), bound) > 0; i--) {
                    leftRows.add(i);
                }

                // Everything else is already in final order and is written now.
                for (int i = 0; i < df.getSize(); i++) {
                    if (!leftRows.contains(i)) {
                        writer.write(df.getStringRowRawData(i));
                    }
                }

                // Removing from the end keeps the lower indices, which leftRows refers to, valid
                // while deleting.
                for (int i = df.getSize() - 1; i >= 0; i--) {
                    if (!leftRows.contains(i)) {
                        df.removeRow(i);
                    }
                }

                leftRows.clear();
            }

            // write the remaining rows at last
            for (int i = 0; i < df.getSize(); i++) {
                writer.write(df.getStringRowRawData(i));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SmelterException("Failed to merge files", e);
        }
        finally {
            // The writer and every opened reader are closed whether the merge finishes or fails.
            CloseableUtility.closeWithoutThrowing(writer);
            for (LineFileReader reader : readers) {
                CloseableUtility.closeWithoutThrowing(reader);
            }
        }
    }

    /**
     * True while at least one reader still has a line.
     */
    private boolean hasNext(List<LineFileReader> readers) throws IOException {
        for (LineFileReader reader : readers) {
            if (reader.hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null method means inner. Inner joins every file of files1 with every file of files2; other
     * methods pair files1[i] with files2[i] only for i below sameKeyFileSize, so both arrays must
     * hold at least that many files. Every result is appended to one outputFile, with the first
     * write overwriting it and the first result fixing the column list.
     */
    public void join(File[] files1, File[] files2, int sameKeyFileSize, List<String> columns, File outputFile, String method) {
        if (method == null) {
            method = "inner";
        }

        List<String> resultColumns = null;
        boolean append = false;
        if (method.equalsIgnoreCase("inner")) {
            for (File f1 : files1) {
                for (File f2 : files2) {
                    DataFrame df1 = new DataFrame(f1);
                    DataFrame df2 = new DataFrame(f2);
                    df1 = df1.join(df2, method, columns, null, null);
                    if (resultColumns == null) {
                        resultColumns = df1.getColumns();
                    }
                    df1.toCsv(outputFile.getAbsolutePath(), resultColumns, append);
                    append = true;
                }
            }
        }
        else {
            int i = 0;
            for (i = 0; i < sameKeyFileSize; i++) {
                File f1 = files1[i];
                File f2 = files2[i];
                DataFrame df1 = new DataFrame(f1);
                DataFrame df2 = new DataFrame(f2);
                df1 = df1.join(df2, method, columns, null, null);

                if (resultColumns == null) {
                    resultColumns = df1.getColumns();
                }
                df1.toCsv(outputFile.getAbsolutePath(), resultColumns, append);
                append = true;
            }

            int j = sameKeyFileSize;
            // Unpaired files are copied unjoined: files1's rest for every method but right,
            // files2's rest for every method but left. E.g. with sameKeyFileSize 2, three files in
            // files1, four in files2 and method left, pairs 0 and 1 are joined, files1[2] is
            // copied and files2[2] and files2[3] are dropped.
            if (!method.equalsIgnoreCase("right")) {
                for (; i < files1.length; i++) {
                    DataFrame df1 = new DataFrame(files1[i]);
                    df1.toCsv(outputFile.getAbsolutePath(), resultColumns, append);
                    append = true;
                }
            }

            if (!method.equalsIgnoreCase("left")) {
                for (; j < files2.length; j++) {
                    DataFrame df1 = new DataFrame(files2[j]);
                    df1.toCsv(outputFile.getAbsolutePath(), resultColumns, append);
                    append = true;
                }
            }

        }
    }

    /**
     * Applies the function to each part after type conversion and writes the part back under its
     * own file name in outputPath, one output file per part.
     */
    public void map(MapFunction function, List<String> columns, List<String> newColumns, Map<String, Class> columnTypes) throws IOException {
        File[] files = getSplittedFiles();
        for (File file : files) {
            DataFrame df = new DataFrame(file);
            if (columnTypes != null) {
                for (Map.Entry<String, Class> entry : columnTypes.entrySet()) {
                    df.asType(entry.getKey(), entry.getValue());
                }
            }
            df.map(function, columns, newColumns);
            df.toCsv(this.outputPath.getAbsolutePath() + "/" + file.getName());
        }
    }

    /**
     * Two-level aggregation: each part is grouped and aggregated, the partial results are
     * concatenated, then grouped and aggregated again into outputPath/targetFile.
     */
    public void groupby(List<String> columns, Map<String, String> columnMethods, Map<String, Class> columnTypes, String targetFile) throws IOException {
        File[] files = getSplittedFiles();
        DataFrame result = null;
        for (File file : files) {
            DataFrame df = new DataFrame(file);
            if (columnTypes != null) {
                for (Map.Entry<String, Class> entry : columnTypes.entrySet()) {
                    df.asType(entry.getKey(), entry.getValue());
                }
            }

            df = df.groupby(columns).aggregate(columnMethods);
            if (result == null) {
                result = df;
            }
            else {
               result = result.concat(df);
            }
        }

        if (result != null) {
            // a count over the parts is the sum of the parts' counts
            Map<String, String> partMethods = new HashMap<>(columnMethods);
            for (Map.Entry<String, String> entry : partMethods.entrySet()) {
                if ("count".equalsIgnoreCase(entry.getValue())) {
                    entry.setValue("sum");
                }
            }
            result = result.groupby(columns).aggregate(partMethods);
            result.toCsv(this.outputPath.getAbsolutePath() + "/" + targetFile);
        }
    }

    public void groupby(List<String> columns, ApplyFunction function, Map<String, Class> columnTypes, String targetFile) throws IOException {
        File[] files = getSplittedFiles();
        DataFrame result = null;
        for (File file : files) {
            DataFrame df = new DataFrame(file);
            if (columnTypes != null) {
                for (Map.Entry<String, Class> entry : columnTypes.entrySet()) {
                    df.asType(entry.getKey(), entry.getValue());
                }
            }

            // The function runs on each part and again on the concatenated partial results, so it
            // must give the right answer when fed its own output, as a maximum does.
            df = df.groupby(columns).apply(function);
            if (result == null) {
                result = df;
            }
            else {
                result = result.concat(df);
            }
        }

        if (result != null) {
            result = result.groupby(columns).apply(function);
            result.toCsv(this.outputPath.getAbsolutePath() + "/" + targetFile);
        }
    }

    /**
     * Unlike the constructor, this does not create the directory.
     */
    public void setOutputPath(String outputPath) {
        this.outputPath = new File(outputPath);
    }
}
