/*
 * Holds a table column by column: each column is one byte list holding every item's bytes back to
 * back, plus an int list holding each row's end offset, so row r's item runs from the previous end
 * offset (or 0) up to its own end offset. The CSV constructor streams a file through a direct
 * buffer to fill these lists. Most other methods either slice items out by those offsets and
 * decode them through PrimitiveByteUtil by the class stored in columnTypeMap, or build a new
 * DataFrame by appending slices. The lists columns, data and columnItemPosition are parallel by
 * position, and size is a separate row count, so every mutation must keep all four in step. A
 * where query is parsed into a QueryNode tree of atomic conditions joined by and/or; each leaf
 * yields row numbers, and the parent nodes merge them.
 */
package com.pridero.base;

import com.pridero.comparator.ComparableRow;
import com.pridero.comparator.RowComparator;
import com.pridero.exception.SmelterException;
import com.pridero.function.map.MapFunction;
import com.pridero.function.pivot.MeanPivotFunction;
import com.pridero.function.pivot.PivotFunction;
import com.pridero.utils.CloseableUtility;
import com.pridero.utils.DataStructureUtil;
import com.pridero.utils.DateUtil;
import com.pridero.utils.PrimitiveByteUtil;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TCustomHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.tuple.Pair;

public class DataFrame {

    /**
     * Read buffer of one mebibyte, used when the CSV constructor is given a bufferSize of 0.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    /**
     * While parsing, each quote byte flips the in-quotes state and is never stored; a separator or
     * newline inside quotes is kept as field data.
     */
    private static final char QUOTA_CHAR = '"';
    private static final char SEPARATOR_CHAR = ',';

    /**
     * Initial capacities handed to each new column's offset list and byte list by
     * addNewColumnList; a value of 0 or less leaves Trove's default capacity.
     */
    private int intCapacity;
    private int byteCapacity;

    public void setIntCapacity(int intCapacity) {
        this.intCapacity = intCapacity;
    }

    public void setByteCapacity(int byteCapacity) {
        this.byteCapacity = byteCapacity;
    }

    /**
     * Row count, kept by hand rather than read from the lists; calculateSize resets it from the
     * first column's offset count, and every row-changing method adjusts it itself.
     */
    private int size = 0;

    /**
     * Column names in order; position i here names data.get(i) and columnItemPosition.get(i), so
     * adds, removes and renames must touch all of them at the same position.
     */
    private List<String> columns;
    /**
     * Class used to decode and encode each column's bytes, keyed by name rather than position, so
     * renaming a column must move its entry to the new key.
     */
    private Map<String, Class> columnTypeMap;

    /**
     * Per column, the bytes of every row's item concatenated with no delimiter; item boundaries
     * exist only in columnItemPosition.
     */
    private List<TByteArrayList> data;
    /**
     * Per column, the exclusive end offset of each row's bytes. Example: items "ab", "", "xyz"
     * give bytes abxyz and offsets [2,2,5]; row 1 starts and ends at 2, so it is empty.
     */
    private List<TIntArrayList> columnItemPosition;

    /**
     * Optional row labels printed by toString in place of row numbers; removeRow and sort keep it
     * aligned with the rows.
     */
    private List index;

    /**
     * Operations that still test a row whose item decodes to null; for any other operation such
     * rows are skipped and never selected.
     */
    private static final Set<String> SUPPORT_NULL_OPERATION = new HashSet<>(
            Arrays.asList("=", "!=", "is", "is not"));

    /**
     * Empty frame with ready lists; loc, sort, join, pivot, describe and clone use it as a blank
     * target and then fill its lists and size directly.
     */
    public DataFrame() {
        data = new ArrayList<>();
        columns = new ArrayList<>();
        columnTypeMap = new HashedMap();
        columnItemPosition = new ArrayList<>();
    }

    /**
     * Reads every column and every data row, starting from row 0.
     */
    public DataFrame(File csvFile) {
        this(csvFile.getAbsolutePath(), 0, 0, 0, 0, 0, 0, Integer.MAX_VALUE, null);
    }

    /**
     * A rowBegin of -1 admits every row, because the data row counter starts at 0.
     */
    public DataFrame(String csvFilePath) {
        this(csvFilePath, 0, 0, 0,0, 0, -1, Integer.MAX_VALUE, null);
    }
    /**
     * targetColumns are zero-based positions in the header line; the kept columns stay in header
     * order.
     */
    public DataFrame(String csvFilePath, List<Integer> targetColumns) {
        this(csvFilePath, 0, 0, 0, 0, 0, -1, Integer.MAX_VALUE, new TIntHashSet(targetColumns));
    }

    /**
     * rowBegin and rowEnd are inclusive data-row numbers counted from 0 after the header.
     */
    public DataFrame(String csvFile, int rowBgein, int rowEnd, List<Integer> targetColumns) {
        this(csvFile, 0, 0, 0, 0, 0, rowBgein, rowEnd, new TIntHashSet(targetColumns));
    }

    /**
     * Parses the CSV in chunks. Header bytes are gathered up to the first newline, and one column
     * list is created for each targeted header field. Later bytes are routed to their column's
     * byte list; each field's end offset is recorded when an unquoted separator or newline closes
     * it. Only rows inside rowBegin..rowEnd and columns in targetColumns (all columns when
     * targetColumns is null) are stored. Every column starts typed as String. Any failure is
     * wrapped in SmelterException, and the channel is closed in the finally block.
     */
    public DataFrame(String csvFile, int intCapacity, int intIncrement,
                     int byteCapacity, int byteIncrement,
                     int bufferSize, int rowBegin, int rowEnd,
                     TIntHashSet targetColumns) {
        long s = System.currentTimeMillis();
        // The capacities must be set before any column list is created, because addNewColumnList
        // reads them.
        setIntCapacity(intCapacity);
        setByteCapacity(byteCapacity);
        FileChannel inChannel = null;
        try {
            inChannel = new RandomAccessFile(csvFile, "r").getChannel();
            int bfSize = bufferSize == 0 ? DEFAULT_BUFFER_SIZE : bufferSize;
            // Each pass of the outer loop fills the buffer from the channel, flips it for reading,
            // consumes it and clears it for the next read.
            ByteBuffer buffer = ByteBuffer.allocateDirect(bfSize);

            data = new ArrayList<>();
            columnItemPosition = new ArrayList<>();

            // Collects the raw header bytes, separators included, so the whole line can be split
            // into names once the newline is reached.
            TByteArrayList headerByte = new TByteArrayList();
            boolean firstLine = true;

            // col is the field position within the current source line; lastByte remembers the
            // last data byte read so an unterminated final row can be closed after the loop.
            int col = 0;
            byte lastByte = 0;
            int rowNum = 0;
            // quotaNum is 0 outside quotes and 1 inside; it never stays at 2 because it resets as
            // soon as it gets there.
            int quotaNum = 0;
            // Maps a kept source column position to its position in data and columnItemPosition,
            // which hold only the kept columns.
            TIntIntHashMap colIndexMap = new TIntIntHashMap();

            while (inChannel.read(buffer) > 0) {
                buffer.flip();
                int i = 0;

                // The header can span several buffers because firstLine persists across reads; i
                // counts the consumed bytes so the data loop below resumes right after the
                // header's newline in the same buffer.
                while (firstLine && i < buffer.limit()) {
                    i++;
                    byte b = buffer.get();
                    // The newline closes the last header field, so that field gets its column list
                    // here; the newline itself is not added to headerByte.
                    if ('\n' == b) {
                        if (targetColumns == null || targetColumns.contains(col)) {
                            addNewColumnList();
                        }
                        firstLine = false;
                        col = 0;
                        continue;
                    }
                    headerByte.add(b);
                    // Each separator closes field col. Example: header a,b,c with targets {0,2}
                    // creates a list at the first separator (col 0), none at the second (col 1),
                    // and one at the newline (col 2), so two lists are made.
                    if (SEPARATOR_CHAR == b) {
                        if (targetColumns == null || targetColumns.contains(col)) {
                            addNewColumnList();
                        }
                        col++;
                    }
                }
                // The buffer ran out inside the header, so read the next chunk before parsing any
                // data.
                if(firstLine) {
                    buffer.clear();
                    continue;
                }
                // This constructor does not chain to the no-argument one, so columns is still null
                // here the first time; that makes this block run exactly once, right after the
                // header ends.
                if (columns == null) {
                    // create column list
                    TIntArrayList newColIndex = new TIntArrayList();
                    columns = DataStructureUtil.asList(new String(headerByte.toArray()));

                    // Walks backwards so that removing a position does not shift the positions
                    // still to be checked; newColIndex therefore collects the kept source
                    // positions in descending order.
                    for (int c = columns.size() - 1; c >= 0; c--) {
                        if (targetColumns != null && !targetColumns.contains(c)) {
                            columns.remove(c);
                        } else {
                            newColIndex.add(c);
                        }
                    }

                    // Gives each kept source position its ascending rank. Example: kept {4,1}
                    // gives newColIndex [4,1], so k=0 maps 4 to 1 and k=1 maps 1 to 0.
                    for (int k = 0; k < newColIndex.size(); k++) {
                        colIndexMap.put(newColIndex.get(k), newColIndex.size() - k - 1);
                    }
                }

                for (; i < buffer.limit(); i++) {
                    byte b = buffer.get();
                    lastByte = b;
                    // An unquoted newline ends the row: the last field's end offset is recorded,
                    // then the row counter advances and col resets. A newline inside quotes falls
                    // to the final branch and is stored as field data.
                    if (b == '\n' && quotaNum == 0) {
                        int colIndex = colIndexMap.get(col);
                        // For a column outside targetColumns the looked-up colIndex is never used,
                        // because this guard fails first.
                        if(isValidColumn(targetColumns, col) && isValidRow(rowBegin, rowEnd, rowNum)) {
                            columnItemPosition.get(colIndex).add(data.get(colIndex).size());
                        }
                        rowNum++;
                        col = 0;
                    } else if (QUOTA_CHAR == (b)) {
                        quotaNum++;
                        if (quotaNum == 2) {
                            quotaNum = 0;
                        }
                    } else if (b == SEPARATOR_CHAR) {
                        int colIndex = colIndexMap.get(col);
                        if (quotaNum == 0) {
                            if(isValidColumn(targetColumns, col) && isValidRow(rowBegin, rowEnd, rowNum)) {
                                columnItemPosition.get(colIndex).add(data.get(colIndex).size());
                            }
                            col++;
                        } else if(isValidColumn(targetColumns, col) && isValidRow(rowBegin, rowEnd, rowNum)) {
                            data.get(colIndex).add(b);
                        }
                    } else {
                        // Carriage returns are dropped wherever they occur, so CRLF and LF files
                        // store the same bytes.
                        if(b != '\r') {
                            int colIndex = colIndexMap.get(col);
                            if(isValidColumn(targetColumns, col) && isValidRow(rowBegin, rowEnd, rowNum)) {
                                data.get(colIndex).add(b);
                            }
                        }
                    }
                }
                buffer.clear();
            }

            // If the file does not end with a newline, the last field of the last row has not been
            // closed yet, so its end offset is added here. lastByte is 0 when no data byte
            // followed the header.
            if (lastByte != '\n' && lastByte != 0) {
                int colIndex = colIndexMap.get(col);
                if(isValidColumn(targetColumns, col) && isValidRow(rowBegin, rowEnd, rowNum)) {
                    columnItemPosition.get(colIndex).add(data.get(colIndex).size());
                }
            }

            // Every column starts typed as String; asType converts a column to another class
            // later.
            if (DataStructureUtil.isNotEmpty(columns)) {
                columnTypeMap = new HashMap<>();
                for (String column : columns) {
                    columnTypeMap.put(column, String.class);
                }
            }
            // Takes the row count from the first column's offsets; this relies on every kept
            // column having received one offset per stored row.
            calculateSize();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SmelterException("Failed to creaate data frame from file " + csvFile, e);
        } finally {
            CloseableUtility.closeWithoutThrowing(inChannel);
        }
        long e = System.currentTimeMillis();
        System.out.println("\n------new DataFrame time: " + (e - s));
    }

    /**
     * Appends one byte list and one offset list at the same position, keeping data and
     * columnItemPosition parallel with the column order being built.
     */
    private void addNewColumnList() {
        if (byteCapacity > 0) {
            data.add(new TByteArrayList(byteCapacity));
        } else {
            data.add(new TByteArrayList());
        }

        if (intCapacity > 0) {
            columnItemPosition.add(new TIntArrayList(intCapacity));
        } else {
            columnItemPosition.add(new TIntArrayList());
        }
    }

    /**
     * Both bounds are inclusive and rowNum counts data rows from 0, with the header excluded.
     */
    private boolean isValidRow(int rowBegin, int rowEnd, int rowNum) {
        return rowNum >= rowBegin && rowNum <= rowEnd;
    }

    private boolean isValidColumn(TIntHashSet targetColumns, int col) {
        return targetColumns == null || targetColumns.contains(col);
    }

    /**
     * Uses only column 0, on the rule that every column holds one offset per row; with no columns
     * the frame has 0 rows.
     */
    public void calculateSize() {
        if (columnItemPosition == null || columnItemPosition.size() == 0) {
            size = 0;
            return;
        }
        size = columnItemPosition.get(0).size();
    }

    /**
     * Serializes every item of the row as a length followed by its bytes; the duplicate finders
     * and the join hash these bytes or compare them byte for byte.
     */
    public byte[] getRowRawData(int row) {
        TByteArrayList rowData = new TByteArrayList();

        for (int i = 0; i < columns.size(); i++) {
            addRowItem(rowData, i, row);
        }
        return rowData.toArray();
    }

    /**
     * Same encoding, limited to the named columns in the order given, so two rows compare equal
     * only over those columns.
     */
    public byte[] getRowRawData(int row, List<String> columns) {
        TByteArrayList rowData = new TByteArrayList();

        for (String col : columns) {
            addRowItem(rowData, this.columns.indexOf(col), row);
        }
        return rowData.toArray();
    }

    // each item's length before its bytes keeps the items of a row apart
    private void addRowItem(TByteArrayList rowData, int column, int row) {
        // Example: rows ("ab","c") and ("a","bc") both concatenate to abc, but their prefixes 2
        // and 1 keep the encoded bytes different.
        rowData.addAll(PrimitiveByteUtil.toByta(getItemLength(column, row)));
        rowData.addAll(getRawData(column, row));
    }

    /**
     * Decodes each item with its column's class; the array follows the column order, and a
     * multi-valued item may come back as an array.
     */
    public Object[] getRowData(int row) {
        List result = new ArrayList<>();

        for (int i = 0; i < columns.size(); i++) {
            result.add(PrimitiveByteUtil.toPrimitive(
                    getRawData(i, row), columnTypeMap.get(columns.get(i))));
        }
        return result.toArray(new Object[0]);
    }

    /**
     * A null column list means every column.
     */
    public Object[] getRowData(int row, List<String> columns) {
        if(columns == null) {
            return getRowData(row);
        }
        List result = new ArrayList<>();

        for (String col : columns) {
            result.add(PrimitiveByteUtil.toPrimitive(
                    getRawData(col, row), columnTypeMap.get(col)));
        }
        return result.toArray(new Object[0]);
    }

    /**
     * Joins the raw item bytes with commas and no quote character, without decoding or any quoting
     * of the items.
     */
    byte[] getRowRawDataWithComma(int row) {
        return getRowRawData(row, ',', '\0');
    }

    /**
     * Builds the list of every column position and delegates to the raw join with the given
     * separator and quote.
     */
    byte[] getRowRawData(int row, char separator, char quotechar) {
        TIntArrayList cols = new TIntArrayList();
        for (int i = 0; i < columns.size(); i++) {
            cols.add(i);
        }
        return getRowRawData(row, cols, separator, quotechar);
    }

    /**
     * Text form of the whole row, comma-separated; fields containing a comma or a line break are
     * wrapped in double quotes.
     */
    public byte[] getStringRowRawData(int row) {
        TIntArrayList cols = new TIntArrayList();
        for (int i = 0; i < columns.size(); i++) {
            cols.add(i);
        }
        return getStringRowRawData(row, cols, ',', '\0');
    }


    /**
     * Renders each listed column as text. An item that decodes to more than one value is written
     * as those values joined by semicolons; any other item goes through getItem and a String
     * conversion. A quote character other than '\0' wraps every field; when it is '\0', needsQuote
     * decides whether a field gets double quotes. A negative column position is decoded with a
     * null class.
     */
    private byte[] getStringRowRawData(int row, TIntArrayList columns, char separator, char quotechar) {
        TByteArrayList rowData = new TByteArrayList();
        int i;
        for (i = 0; i < columns.size(); i++) {
            int col = columns.get(i);
            if (quotechar != '\0') {
                rowData.add((byte) quotechar);
            }
            Object[] objs = PrimitiveByteUtil.toPrimitiveArray(
                    getRawData(col, row), col < 0 ? null : columnTypeMap.get(this.columns.get(col)));
            // The quoting test runs on the values concatenated without semicolons, so it looks for
            // the separator or a newline inside the values themselves.
            if(objs != null && objs.length > 1) {
                StringBuilder sb = new StringBuilder();
                for(int x = 0; x < objs.length; x++) {
                    sb.append(PrimitiveByteUtil.toType(objs[x], String.class));
                }

                boolean containsSeparator = false;

                String item = sb.toString();
                if(needsQuote(item, separator, quotechar)) {
                    containsSeparator = true;
                    rowData.add((byte)'"');
                }
                int k;
                // Writes every value but the last with a trailing semicolon, then the last one on
                // its own; for [1,2,3] the output is 1;2;3.
                for(k = 0; k < objs.length - 1; k++) {
                    Object o = objs[k];
                    rowData.addAll(PrimitiveByteUtil.toByta(o, String.class));
                    rowData.add((byte) ';');
                }
                Object o = objs[k];
                rowData.addAll(PrimitiveByteUtil.toByta(o, String.class));

                if(containsSeparator) {
                    rowData.add((byte) '"');
                }
            } else {
                String item = (String) PrimitiveByteUtil.toType(getItem(col, row), String.class);
                boolean containsSeparator = false;
                if(needsQuote(item, separator, quotechar)) {
                    containsSeparator = true;
                    rowData.add((byte)'"');
                }
                rowData.addAll(PrimitiveByteUtil.toByta(item));
                if(containsSeparator) {
                    rowData.add((byte) '"');
                }
            }

            if (quotechar != '\0') {
                rowData.add((byte) quotechar);
            }

            // Separators go only between fields, never after the last one.
            if (separator != '\0' && i < columns.size() - 1) {
                rowData.add((byte) separator);
            }
        }
        return rowData.toArray();
    }

    // without a quote character, a field holding the separator or a line break is quoted so the file reads back
    private boolean needsQuote(String item, char separator, char quotechar) {
        // Returns false whenever a quote character is set, since the caller then wraps every field
        // itself.
        return quotechar == '\0' && item != null && (item.contains(new String(new char[]{separator})) || item.contains("\n"));
    }

    /**
     * Raw, undecoded bytes of the listed columns. The last column is handled after the loop so
     * that no separator trails it; this needs at least one listed column, since the final get(i)
     * reads position 0 of an empty list otherwise.
     */
    private byte[] getRowRawData(int row, TIntArrayList columns, char separator, char quotechar) {
        TByteArrayList rowData = new TByteArrayList();
        int i;
        for (i = 0; i < columns.size() - 1; i++) {
            int col = columns.get(i);
            if (quotechar != '\0') {
                rowData.add((byte) quotechar);
            }
            rowData.addAll(getRawData(col, row));

            if (quotechar != '\0') {
                rowData.add((byte) quotechar);
            }

            if (separator != '\0') {
                rowData.add((byte) separator);
            }
        }
        if (quotechar != '\0') {
            rowData.add((byte) quotechar);
        }
        rowData.addAll(getRawData(columns.get(i), row));
        if (quotechar != '\0') {
            rowData.add((byte) quotechar);
        }
        return rowData.toArray();
    }

    private TByteArrayList getColumnRawData(int column) {
        return data.get(column);
    }

    private TByteArrayList getColumnRawData(String column) {
        return data.get(columns.indexOf(column));
    }

    /**
     * Returns null for a negative column or a row past the column's stored offsets. Otherwise it
     * decodes the bytes; an array of more than one element is returned as is, and in other cases
     * the first element is returned on its own.
     */
    public Object getItem(int column, int row) {
        if(column < 0 || columnItemPosition.get(column).size() < row + 1) {
            return null;
        }
        Object[] result = PrimitiveByteUtil.toPrimitiveArray(
                getRawData(column, row), columnTypeMap.get(columns.get(column)));
        if(result != null && result.length <= 1) {
            return result[0];
        }
        return result;
    }

    /**
     * The start is the previous row's end offset, or 0 for row 0, and the length is the row's own
     * end minus that start. Example: offsets [2,2,5] for row 2 give start 2 and length 3, which is
     * xyz. A negative column gives null.
     */
    public byte[] getRawData(int column, int row) {
        if (column < 0) {
            return null;
        }
        int offset = row == 0 ? 0 : columnItemPosition.get(column).get(row - 1);
        if(data.get(column).size() < offset) {
            return null;
        }
        return data.get(column).toArray(offset,
                columnItemPosition.get(column).get(row) - offset);
    }

    /**
     * Start offset of the row's bytes; any row of 0 or less starts at 0.
     */
    private int getItemOffset(int column, int row) {
        int offset = row <= 0 ? 0 : columnItemPosition.get(column).get(row - 1);
        return offset;
    }

    /**
     * Byte length of the item; 0 for a negative row or a row past the stored offsets, which makes
     * callers treat it as empty.
     */
    private int getItemLength(int column, int row) {
        if(row < 0 || columnItemPosition.get(column).size() < row + 1) {
            return 0;
        }

        return columnItemPosition.get(column).get(row) - getItemOffset(column, row);
    }

    public byte[] getRawData(String column, int row) {
        return getRawData(columns.indexOf(column), row);
    }

    private TIntArrayList getDuplicatesWithMd5() {
        return getDuplicatesWithMd5(columns, "first");
    }

    /**
     * Hashes each row's length-prefixed bytes with MD5. The map hashes and compares the digest
     * arrays through ByteArrayHashingStrategy rather than by array identity. With "first", every
     * later copy is reported; with "last", the earlier copy is reported and the map moves on to
     * the newer row. Example: identical rows 0, 3 and 5 give [3,5] for first and [0,3] for last.
     * In first mode the list is in ascending row order. An unknown takeWhich throws only once a
     * duplicate is met.
     */
    public TIntArrayList getDuplicatesWithMd5(List<String> columns, String takeWhich) {
        long s = System.currentTimeMillis();
        boolean allCols = false;
        // When the list equals all columns, the whole-row encoding is used; both encodings give
        // the same bytes for the same column order.
        if(DataStructureUtil.equals(columns, this.columns)) {
            allCols = true;
        }
        TCustomHashMap<byte[], Integer> hashRowMap = new TCustomHashMap<>(
                new ByteArrayHashingStrategy());

        TIntArrayList duplicateRows = new TIntArrayList();

        for (int i = 0; i < getSize(); i++) {
            byte[] bytes;
            if(allCols) {
                bytes = DigestUtils.md5(getRowRawData(i));
            } else {
                bytes = DigestUtils.md5(getRowRawData(i, columns));
            }

            if (hashRowMap.contains(bytes)) {
                if ("first".equalsIgnoreCase(takeWhich)) {
                    duplicateRows.add(i);
                } else if ("last".equalsIgnoreCase(takeWhich)) {
                    duplicateRows.add(hashRowMap.get(bytes));
                    hashRowMap.put(bytes, i);
                } else {
                    throw new SmelterException(
                            "Unsupported takeWhich method, please use first or last");
                }
            } else {
                hashRowMap.put(bytes, i);
            }
        }
        long e = System.currentTimeMillis();
        System.out.println("----- getDuplicatesWithMd5 time: " + (e - s));

        return duplicateRows;
    }

    /**
     * Uses the MD5 variant over all columns and keeps the first occurrence.
     */
    public TIntArrayList getDuplicates() {
        return getDuplicatesWithMd5(columns, "first");
    }

    /**
     * Exact duplicate search. Rows are bucketed by Arrays.hashCode of their encoded bytes, and
     * each new row is compared in full against the distinct rows in its bucket, so a hash
     * collision never marks a non-duplicate. A bucket keeps only the first row of each distinct
     * content, so every later copy is reported. Rows are reported in ascending order. Unknown
     * column names throw first.
     */
    private TIntArrayList getDuplicates(List<String> columns) {
        String message  = checkColumnExistence(columns);
        if(message != null) {
            throw new SmelterException("Column not exist: " + message);
        }
        boolean allCols = false;
        if(DataStructureUtil.equals(columns, this.columns)) {
            allCols = true;
        }
        long s = System.currentTimeMillis();
        TIntObjectHashMap<TIntArrayList> hashCodeMap = new TIntObjectHashMap<>();
        TIntArrayList duplicateRows = new TIntArrayList();

        for (int i = 0; i < getSize(); i++) {

            byte[] currentRowData;
            if(allCols) {
                currentRowData = getRowRawData(i);
            } else {
                currentRowData = getRowRawData(i, columns);
            }
            int hashCode = Arrays.hashCode(currentRowData);
            if (hashCodeMap.containsKey(hashCode)) {
                TIntArrayList list = hashCodeMap.get(hashCode);
                boolean hasSameRow = false;
                for (int j = 0; j < list.size(); j++) {
                    byte[] rowData;

                    if(allCols) {
                        rowData = getRowRawData(list.get(j));
                    } else {
                        rowData = getRowRawData(list.get(j), columns);
                    }
                    if (Arrays.equals(rowData, currentRowData)) {
                        duplicateRows.add(i);
                        hasSameRow = true;
                        break;
                    }
                }
                if (!hasSameRow) {
                    list.add(i);
                }
            } else {
                TIntArrayList list = new TIntArrayList(1);
                list.add(i);
                hashCodeMap.put(hashCode, list);
            }
        }
        long e = System.currentTimeMillis();
        System.out.println("----- getDuplicates time: " + (e - s));

        return duplicateRows;
    }

    /**
     * Removes every later copy of a row, comparing all columns.
     */
    public void dropDuplicatesWithMd5() {
        dropDuplicatesWithMd5(columns);
    }

    /**
     * Removes from the highest row number down, so the row numbers not yet removed still point at
     * the same rows; this relies on the ascending order that first mode returns.
     */
    public void dropDuplicatesWithMd5(List<String> columns) {
        TIntArrayList duplicateRows = getDuplicatesWithMd5(columns, "first");
        System.out.println("duplicateRows getSize : " + duplicateRows.size());
        for (int i = duplicateRows.size() - 1; i >= 0; i--) {
            removeRow(duplicateRows.get(i));
        }
    }

    public void dropDuplicates() {
        dropDuplicates(columns);
    }

    /**
     * Walks the ascending duplicate list backwards for the same reason as the MD5 variant.
     */
    public void dropDuplicates(List<String> columns) {
        TIntArrayList duplicateRows = getDuplicates(columns);
        System.out.println("duplicateRows getSize : " + duplicateRows.size());

        for (int i = duplicateRows.size() - 1; i >= 0; i--) {
            removeRow(duplicateRows.get(i));
        }
    }

    /**
     * For each column, cuts the item's bytes out, drops its offset and subtracts the cut length
     * from every later offset. size is decremented once, before the first shift loop, so the loop
     * bound equals the count of offsets left after removeAt. Example: offsets [2,2,5] with row 0
     * removed become [2,5] after removeAt and [0,3] after the shift. The matching index label is
     * removed too.
     */
    public void removeRow(int row) {
        boolean reduceSize = false;
        for (int i = 0; i < columns.size(); i++) {
            // Length and start offset must be read before removeAt, because both depend on the
            // row's own offset entry.
            int length = getItemLength(i, row);
            data.get(i).remove(getItemOffset(i, row), length);

            if (!reduceSize) {
                size--;
                reduceSize = true;
            }
            columnItemPosition.get(i).removeAt(row);
            for (int j = row; j < getSize(); j++) {
                int orgVal = columnItemPosition.get(i).get(j);
                columnItemPosition.get(i).set(j, orgVal - length);
            }
        }

        if (index != null && index.size() > 0) {
            index.remove(row);
        }
    }

    /**
     * Removes one item from a single column, shifting that column's later offsets by the cut
     * length. The length is read before removeAt; getItemOffset afterwards still reads entry
     * row-1, which removing entry row leaves in place. The loop bound getSize()-1 matches the
     * offsets left, since size is decremented only afterwards. The index label is removed only
     * when the frame has a single column.
     */
    public void removeItem(int column, int row) {
        int length = getItemLength(column, row);
        columnItemPosition.get(column).removeAt(row);

        if(length > 0) {
            data.get(column).remove(getItemOffset(column, row), length);
            for (int j = row; j < getSize() - 1; j++) {
                int orgVal = columnItemPosition.get(column).get(j);
                columnItemPosition.get(column).set(j, orgVal - length);
            }
        }

        size--;

        if(columns.size() == 1 && index != null && index.size() > 0) {
            index.remove(row);
        }
    }

    public void removeColumn(String column) {
        removeColumn(columns.indexOf(column));
    }

    /**
     * Removes the column at the same position from data, offsets and names, and drops its type
     * entry by name.
     */
    public void removeColumn(int column) {
        data.remove(column);
        columnTypeMap.remove(columns.get(column));
        columnItemPosition.remove(column);
        columns.remove(column);
    }

    /**
     * For a stored row, replaces the item's bytes in place and shifts this row's end offset and
     * every later one by the length difference. Example: offsets [2,2,5] with row 1 set to qq give
     * a difference of 2 and offsets [2,4,7]. Otherwise the bytes are appended as the column's next
     * item, whatever row number was asked for.
     */
    public void setItem(int column, int row, byte[] newItem) {
        if(columnItemPosition.get(column).size() > row) {
            int increaseLength = newItem.length - getItemLength(column, row);
            int length = getItemLength(column, row);
            if(length > 0) {
                data.get(column).remove(getItemOffset(column, row), length);
            }
            data.get(column).insert(getItemOffset(column, row), newItem);

            for (int j = row; j < getSize(); j++) {
                columnItemPosition.get(column).set(j,
                        increaseLength + columnItemPosition.get(column).get(j));
            }
        } else {
            data.get(column).addAll(newItem);
            columnItemPosition.get(column).add(data.get(column).size());
        }
    }

    /**
     * The value's class must equal the column's type exactly; a subclass or a different numeric
     * class throws.
     */
    public void setItem(int column, int row, Object data) {
        if(data.getClass() != columnTypeMap.get(columns.get(column))) {
            throw new SmelterException("Inconsistent data type for "
                    + columns.get(column));
        }
        setItem(column, row, PrimitiveByteUtil.toByta(data));
    }

    /**
     * Attaches prebuilt bytes and offsets as a new column; the name must be new and the offset
     * list must hold exactly one entry per row, so the parallel invariant holds.
     */
    private void addColumn(String column, Class clazz, TByteArrayList data, TIntArrayList pos) {
        if(columns.contains(column)) {
            throw new SmelterException("Column exists: " + column);
        }
        if(pos.size() != getSize()) {
            throw new SmelterException("Column item position data getSize is not " + getSize());
        }
        this.data.add(data);
        columnItemPosition.add(pos);
        columnTypeMap.put(column, clazz);
        columns.add(column);
    }

    /**
     * New String column in which every row's offset is 0, so each item is empty because its start
     * and end are both 0.
     */
    public void addColumn(String column) {
        columns.add(column);
        columnTypeMap.put(column, String.class);
        TByteArrayList cData = new TByteArrayList();
        data.add(cData);

        TIntArrayList colPosList = new TIntArrayList();
        columnItemPosition.add(colPosList);
        for(int i = 0; i < getSize(); i++) {
            colPosList.add(0);
        }
    }

    /**
     * Encodes each element as one item, and a null element becomes an empty item. If the list is
     * longer than the frame, every existing column is padded with empty items by repeating its
     * last offset, and size grows to the list length. Otherwise exactly getSize() elements are
     * read, so the list must have at least that many. The column's type ends up as the class of
     * the last non-null element, or String when every element is null.
     */
    public void addColumn(String column, List data) {
        if(columns.contains(column)) {
            throw new SmelterException("Column exists: " + column);
        }
        if(data == null || data.size() == 0) {
            return;
        }
        TByteArrayList cData = new TByteArrayList();

        // Only a capacity hint; the list starts empty.
        TIntArrayList colPos = new TIntArrayList(size);

        if (getSize() < data.size()) {
            for (int col = 0; col < columns.size(); col++) {
                TIntArrayList colItemPos = columnItemPosition.get(col);
                int lastPos = colItemPos.isEmpty() ? 0 : colItemPos.get(colItemPos.size() - 1);
                for (int i = colItemPos.size(); i < data.size(); i++) {
                    colItemPos.add(lastPos);
                }
            }

            for (int i = 0; i < data.size(); i++) {
                Object o = data.get(i);
                if (o != null) {
                    cData.addAll(PrimitiveByteUtil.toByta(o));
                }
                colPos.add(cData.size());
            }

            size = data.size();
        } else {
            for (int i = 0; i < getSize(); i++) {
                Object o = data.get(i);
                if (o != null) {
                    cData.addAll(PrimitiveByteUtil.toByta(o));
                }
                colPos.add(cData.size());
            }
        }
        this.data.add(cData);
        columnItemPosition.add(colPos);
        columns.add(column);
        columnTypeMap.put(column, String.class);

        // Each non-null element overwrites the type, so the last non-null element decides it.
        for (int i = 0; i < data.size(); i++) {
            if(data.get(i) != null)
            columnTypeMap.put(column, data.get(i).getClass());
        }
    }

    public List getColumnData(String column) {
        return getColumnData(columns.indexOf(column));
    }

    /**
     * Decodes every row with the column's class; the list has one entry per row.
     */
    public List getColumnData(int column) {
        List cData = new ArrayList<>();

        Class clazz = columnTypeMap.get(columns.get(column));

        for(int i = 0; i < getSize(); i++) {
            cData.add(PrimitiveByteUtil.toPrimitive(getRawData(column, i), clazz));
        }
        return cData;
    }

    @Override
    public String toString() {
        return toString(columns);
    }

    /**
     * The first line lists the column names after "INDEX: ". Each row starts with its index label,
     * or its row number when no index is set. An item of several values prints in brackets, Dates
     * go through DateUtil.format, and an undecodable item prints null. The deleteCharAt calls
     * strip the trailing comma of each item and the trailing ", " of each row.
     */
    public String toString(List<String> columns) {
        StringBuilder builder = new StringBuilder();
        builder.append("INDEX: ").append(DataStructureUtil.toString(columns)).append("\n");
        for (int i = 0; i < getSize(); i++) {
            if (index != null && index.size() > 0) {
                builder.append(index.get(i)).append(": ");
            } else {
                builder.append(i).append(": ");
            }

            for (String column : columns) {
                byte[] rawData = getRawData(column, i);
                Object[] objs = PrimitiveByteUtil.toPrimitiveArray(
                        rawData, columnTypeMap.get(column));
                if(objs == null) {
                    builder.append("null");
                } else {
                    StringBuffer itemBuilder = new StringBuffer();
                    if(objs.length > 1) {
                        itemBuilder.append("[");
                    }
                    for(Object obj : objs) {
                        if(obj instanceof Date) {
                            itemBuilder.append(DateUtil.format((Date) obj));
                        } else {
                            itemBuilder.append(obj.toString());
                        }
                        itemBuilder.append(",");
                    }
                    itemBuilder.deleteCharAt(itemBuilder.length() - 1);
                    if(objs.length > 1) {
                        itemBuilder.append("]");
                    }
                    builder.append(itemBuilder);
                }
                builder.append(", ");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.deleteCharAt(builder.length() - 1);
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Throws, listing the valid names, for any position outside 0..columns.size()-1; this catches
     * the -1 that indexOf returns for an unknown name.
     */
    public void validateColumn(int col) {
        if (col < 0 || col > columns.size() - 1) {
            throw new SmelterException("Wrong column, please choose from "
                    + Arrays.toString(this.columns.toArray(new String[0])));
        }
    }

    /**
     * Rebuilds the whole column by converting each item's bytes from the current class to the
     * target class through PrimitiveByteUtil, recording a new end offset per row, then swaps in
     * the new lists and type. If the class already matches, nothing changes. An unknown name has
     * no type, so it reaches validateColumn and throws. Returns this for chaining.
     */
    public DataFrame asType(String column, Class clazz) {
        long s = System.currentTimeMillis();
        if(clazz != columnTypeMap.get(column)) {
            int col = columns.indexOf(column);
            validateColumn(col);

            TByteArrayList newData = new TByteArrayList();
            TIntArrayList newColPos = new TIntArrayList();

            for (int i = 0; i < getSize(); i++) {
                newData.addAll(
                        PrimitiveByteUtil.toByta(getRawData(column, i),
                                columnTypeMap.get(column), clazz));
                newColPos.add(newData.size());
            }

            data.set(col, newData);
            columnItemPosition.set(col, newColPos);
            columnTypeMap.put(column, clazz);
        }

        long e = System.currentTimeMillis();
        System.out.println("----- asType time: " + (e - s));

        return this;
    }

    public GroupBy groupby(String... groupByColumns) {
        return groupby(Arrays.asList(groupByColumns));
    }

    public GroupBy groupby(String groupByColumns) {
        return groupby(DataStructureUtil.asList(groupByColumns));
    }

    /**
     * Groups rows by the decoded values of the group columns, ascending. Rows whose keys the
     * RowComparator finds equal share one entry in the map that GroupBy receives.
     */
    public GroupBy groupby(List<String> groupByColumns) {
        TreeMap<Object[], TIntArrayList> sortRows = gettRowNumberTreeMap(groupByColumns, SortMethod.UP);

        GroupBy groupBy = new GroupBy(this, sortRows, groupByColumns);
        return groupBy;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this frame's offsets
     * directly.
     */
    public TIntArrayList getColPosList(String col) {
        return columnItemPosition.get(columns.indexOf(col));
    }

    /**
     * Returns the stored byte list itself; editing it without the matching offsets breaks item
     * boundaries.
     */
    public TByteArrayList getColDataList(String col) {
        return data.get(columns.indexOf(col));
    }

    public Class getColumnDataType(String col) {
        return columnTypeMap.get(col);
    }

    /**
     * Prints the row count, the column count, the bytes held across all columns, and each column's
     * type in name order, which the TreeSet provides.
     */
    public void showSchema() {
        Set<String> sortCols = new TreeSet<>(columnTypeMap.keySet());
        StringBuffer schema = new StringBuffer();
        schema.append("Total rows: ").append(size).append("\n");
        schema.append("Total columns: ").append(columns.size()).append("\n");

        int sum = 0;
        for(TByteArrayList cData : data) {
            sum += cData.size();
        }
        schema.append("Total bytes: ").append(sum).append("\n");

        for(String col : sortCols) {
            schema.append(String.format("%s: %s\n", col, columnTypeMap.get(col)));
        }
        System.out.println(schema.toString());
    }

    /**
     * Copies names, types, offsets and bytes into new lists, so later changes to either frame do
     * not reach the other; the index is not carried over.
     */
    public DataFrame clone() {
        DataFrame df = new DataFrame();
        df.columns.addAll(columns);
        for(int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            df.columnTypeMap.put(col, columnTypeMap.get(col));
            TIntArrayList colPos = new TIntArrayList();
            colPos.addAll(columnItemPosition.get(i));
            df.columnItemPosition.add(colPos);

            TByteArrayList cData = new TByteArrayList();
            cData.addAll(data.get(i));
            df.data.add(cData);
        }
        df.size = size;
        return df;
    }

    /**
     * Rows 0 up to min(num, size)-1 in a new frame through loc.
     */
    public DataFrame first(int num) {
        TIntArrayList rows = new TIntArrayList();
        num = num <= size ? num : size;
        for(int i = 0; i < num; i++) {
            rows.add(i);
        }
        return loc(rows, columns);
    }

    /**
     * The last min(num, size) rows in ascending order; for size 10 and num 3 they are 7, 8 and 9.
     */
    public DataFrame last(int num) {
        TIntArrayList rows = new TIntArrayList();
        num = num <= size ? num : size;
        for(int i = num; i > 0; i--) {
            rows.add(getSize() - i);
        }
        return loc(rows, columns);
    }

    public void show() {
        System.out.println(toString());
    }

    /**
     * The list is stored as given; toString reads one label per row from it, so it needs at least
     * getSize() entries.
     */
    public void setIndex(List index) {
        this.index = index;
    }

    public void toCsv(String file) throws IOException {
        toCsv(file, columns, ',', '\0', false);
    }

    public void toCsv(String file, List<String> columns) {
        toCsv(file, columns, ',', '\0', false);
    }

    public void toCsv(String file, List<String> columns, boolean append) {
        toCsv(file, columns, ',', '\0', append);
    }

    /**
     * Without append the old file is deleted first; if the file is missing, append is turned off
     * so a header is written. The header is the names joined by the separator. Rows are the text
     * form from getStringRowRawData, separated by newlines with none after the last row, and a
     * newline follows the header only when rows exist. In append mode a newline is added first if
     * the file does not already end with one.
     */
    public void toCsv(String file, List<String> columns,
                      char separator, char quotechar, boolean append){
        long s = System.currentTimeMillis();
        RandomAccessFile aFile = null;
        FileChannel outChannel = null;
        try {
            File outputFile = new File(file);
            if(!append) {
               outputFile.delete();
            }
            if(!outputFile.exists()) {
                append = false;
            }
            aFile = new RandomAccessFile(file, "rw");
            outChannel = aFile.getChannel();

            byte[] headerBytes = String.join(String.valueOf(separator), columns).getBytes();
            if(!append) {
                outChannel.write(ByteBuffer.wrap(headerBytes));
                if (getSize() > 0) {
                    outChannel.write(ByteBuffer.wrap("\n".getBytes()));
                }
            } else {
                if(aFile.length() > 0) {
                    // Reading the last byte leaves the file position at the end, so a newline
                    // written next lands after it.
                    aFile.seek(aFile.length() - 1);
                    byte c = aFile.readByte();
                    if (c != '\n') {
                        outChannel.write(ByteBuffer.wrap("\n".getBytes()));
                    }
                }
                System.out.println(outChannel.size());
                // The channel shares the RandomAccessFile's position, so seeking to the current
                // size makes the row writes append.
                aFile.seek(outChannel.size());
            }

            // Translates the requested names into positions in this frame, so the fields are
            // written in the requested order.
            TIntArrayList colIndexList = DataStructureUtil.getIndexList(columns, this.columns);
            for (int i = 0; i < getSize(); i++) {
                byte[] rowBytes = getStringRowRawData(i, colIndexList, separator, quotechar);
                outChannel.write(ByteBuffer.wrap(rowBytes));

                if (i < getSize() - 1) {
                    outChannel.write(ByteBuffer.wrap("\n".getBytes()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SmelterException("Failed to persist data frame to csv file " + file);
        } finally {
            CloseableUtility.closeWithoutThrowing(outChannel, aFile);
        }
        long e = System.currentTimeMillis();
        System.out.println("----- to csv time: " + (e - s));
    }

    private TByteArrayList getColumn(String column) {
        if(!columns.contains(column)) {
            return null;
        }
        return data.get(columns.indexOf(column));
    }
    /**
     * Returns null when every name exists; otherwise the missing names joined by commas, for
     * example "x,y" for [a, x, y] when only a exists.
     */
    public String checkColumnExistence(List<String> columns) {
        StringBuilder message = new StringBuilder();
        boolean hasNonExistingColumn = false;
        for (String col : columns) {
            if (!this.columns.contains(col)) {
                hasNonExistingColumn = true;
                message.append(col).append(",");
            }
        }

        if(hasNonExistingColumn) {
            message.deleteCharAt(message.length() - 1);
            return message.toString();
        }

        return null;
    }

    /**
     * The function computes its output bytes, offsets and types from the source columns before
     * those columns are removed, since it reads them from this frame. The new columns are then
     * appended in newColumns order, each needing one offset per row. Returns this.
     */
    public DataFrame map(MapFunction function, List<String> columns, List<String> newColumns) {
        String message = checkColumnExistence(columns);
        if(message != null) {
            throw new SmelterException("Column does not exist", message);
        }
        List newData = function.calculate(this, columns);
        List colPos = function.getColumnItemPos();
        List<Class> columnDataType = function.getColumnDataType();

        for(String col : columns) {
            removeColumn(col);
        }

        for(int i = 0; i < newColumns.size(); i++) {
            addColumn(newColumns.get(i), columnDataType.get(i),
                    (TByteArrayList)newData.get(i), (TIntArrayList) colPos.get(i));
        }

        return this;
    }

    /**
     * Copies the given row numbers, in the given order, from the named columns.
     */
    public DataFrame loc(int[] targeRowNumbers, List<String> columns) {
        TIntArrayList rows = new TIntArrayList();
        rows.addAll(targeRowNumbers);
        return loc(rows, columns);
    }

    public DataFrame loc(TIntArrayList targeRowNumbers, String columns) {
        return loc(targeRowNumbers, DataStructureUtil.asList(columns));
    }

    /**
     * New frame with the listed rows in list order; a row number listed twice is copied twice.
     * Each item's bytes are copied and a new end offset is recorded, and types are carried over by
     * name.
     */
    public DataFrame loc(TIntArrayList targeRowNumbers, List<String> columns) {
        DataFrame dataFrame = new DataFrame();
        dataFrame.size = targeRowNumbers.size();
        dataFrame.columns.addAll(columns);

        for(int i = 0; i < columns.size(); i++) {
            TByteArrayList cData = new TByteArrayList();
            TIntArrayList colPos = new TIntArrayList();
            String column = columns.get(i);
            int col = this.columns.indexOf(column);
            for(int j = 0; j < targeRowNumbers.size(); j++) {
                int row = targeRowNumbers.get(j);
                cData.addAll(getRawData(col, row));
                colPos.add(cData.size());
            }
            dataFrame.data.add(cData);
            dataFrame.columnItemPosition.add(colPos);
            dataFrame.columnTypeMap.put(column, columnTypeMap.get(column));
        }
        return dataFrame;
    }

    /**
     * Row order follows the set's iteration order, which this code does not sort.
     */
    public DataFrame loc(TIntHashSet targeRowNumbers) {
        return loc(targeRowNumbers, columns);
    }

    public DataFrame loc(TIntArrayList targeRowNumbers) {
        return loc(targeRowNumbers, columns);
    }

    public DataFrame loc(int[] targeRowNumbers) {
        TIntArrayList rows = new TIntArrayList();
        rows.addAll(targeRowNumbers);
        return loc(rows, columns);
    }

    /**
     * All rows of the chosen columns, copying each column's whole byte list and offset list.
     */
    public DataFrame loc(List<String> columns) {
        DataFrame dataFrame = new DataFrame();
        dataFrame.size = getSize();
        dataFrame.columns.addAll(columns);

        for (String col : columns) {
            dataFrame.columnTypeMap.put(col, columnTypeMap.get(col));
            int colPos = this.columns.indexOf(col);
            TByteArrayList cData = new TByteArrayList();
            cData.addAll(data.get(colPos));
            dataFrame.data.add(cData);

            TIntArrayList colPosList = new TIntArrayList();
            colPosList.addAll(columnItemPosition.get(colPos));
            dataFrame.columnItemPosition.add(colPosList);
        }
        return dataFrame;
    }

    public DataFrame loc(TIntHashSet targeRowNumbers, String columns) {
        return loc(targeRowNumbers, DataStructureUtil.asList(columns));
    }

    /**
     * Same copying as the list version; rows come out in the set's iteration order.
     */
    public DataFrame loc(TIntHashSet targeRowNumbers, List<String> columns) {
        DataFrame dataFrame = new DataFrame();
        dataFrame.size = targeRowNumbers.size();
        dataFrame.columns.addAll(columns);

        for(int i = 0; i < columns.size(); i++) {
            TByteArrayList cData = new TByteArrayList();
            TIntArrayList colPos = new TIntArrayList();
            String column = columns.get(i);
            int col = this.columns.indexOf(column);
            TIntIterator iterator = targeRowNumbers.iterator();
            while (iterator.hasNext()) {
                int row = iterator.next();
                cData.addAll(getRawData(col, row));
                colPos.add(cData.size());
            }
            dataFrame.data.add(cData);
            dataFrame.columnItemPosition.add(colPos);
            dataFrame.columnTypeMap.put(column, columnTypeMap.get(column));
        }
        return dataFrame;
    }

    /**
     * Checks that every column exists before copying; rows follow the set's iteration order.
     */
    public DataFrame loc(Set<Integer> targeRowNumbers, List<String> columns) {
        String message  = checkColumnExistence(columns);
        if(message != null) {
            throw new SmelterException("Column does not exist", message);
        }

        DataFrame dataFrame = new DataFrame();
        dataFrame.size = targeRowNumbers.size();
        dataFrame.columns.addAll(columns);

        for(int i = 0; i < columns.size(); i++) {
            TByteArrayList cData = new TByteArrayList();
            TIntArrayList colPos = new TIntArrayList();
            String column = columns.get(i);

            for(Integer row : targeRowNumbers) {
                cData.addAll(getRawData(column, row));
                colPos.add(cData.size());
            }
            dataFrame.data.add(cData);
            dataFrame.columnItemPosition.add(colPos);
            dataFrame.columnTypeMap.put(column, columnTypeMap.get(column));
        }
        return dataFrame;
    }

    /**
     * Collapses repeated spaces, builds the condition tree, then evaluates it; the printed time
     * covers only parsing, because evaluation happens in the return statement.
     */
    public TIntArrayList where(String query) throws ParseException {
        long s = System.currentTimeMillis();
        query = DataStructureUtil.removeDulplicateSpace(query);
        QueryNode root = createQueryTree(query);
        long e = System.currentTimeMillis();
        System.out.println("----- where time: " + (e - s));

        return getSelectedRows(root);
    }

    /**
     * A node without children is a single condition; any other node evaluates both sides and
     * merges their row lists with the node's text, "and" or "or", through mergeList.
     */
    private TIntArrayList getSelectedRows(QueryNode root) throws ParseException {
        if(root.getLeft() == null && root.getRightt() == null) {
            return getSelectedRowsAtomicQuery(root.getQuery());
        }

        String operation = root.getQuery();
        TIntArrayList leftIndex = getSelectedRows(root.getLeft());
        TIntArrayList rightIndex = getSelectedRows(root.getRightt());

        return DataStructureUtil.mergeList(leftIndex, rightIndex, operation);
    }

    /**
     * The check order matters: "!=" comes before "=" because it contains "=", the two-character
     * comparisons come before ">" and "<", "not in" before "in", and "is not" before "is". The
     * symbol checks come before the word operators, so a text containing "=" takes the "=" branch.
     * Example: "age >= 30" gives column age, value 30 and ">=". Returns null when no operator is
     * found.
     */
    public TIntArrayList getSelectedRowsAtomicQuery(String query) throws ParseException {
        TIntArrayList selectedRows = null;

        if(query.contains("!=")) {
            String[] arr = query.split("!=");
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), "!=");
        } else if(query.contains(">=")) {
            String[] arr = query.split(">=");
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), ">=");
        }else if(query.contains("<=")) {
            String[] arr = query.split("<=");
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), "<=");
        } else if(query.contains("=")) {
            String[] arr = query.split("=");
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), "=");
        } else if(query.contains(">")) {
            String[] arr = query.split(">");
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), ">");
        } else if(query.contains("<")) {
            String[] arr = query.split("<");
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), "<");
        } else if(query.contains(" not in ")) {
            String[] arr = query.split(" not in ", 2);
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), "not in");
        } else if(query.contains(" in ")) {
            String[] arr = query.split(" in ", 2);
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), "in");
        } else if(query.contains(" like ")) {
            String[] arr = query.split(" like ", 2);
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), "like");
        } else if(query.contains(" is not ")) {
            String[] arr = query.split(" is not ", 2);
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), "is not");
        } else if(query.contains(" is ")) {
            String[] arr = query.split(" is ", 2);
            selectedRows = getSelectedRows(arr[0].trim(), arr[1].trim(), "is");
        }

        return selectedRows;
    }

    /**
     * Strips one pair of surrounding double quotes from the value, keeping the original to tell a
     * quoted "null" from the bare word null. The column's type must list Comparable among its
     * declared interfaces. The value is converted to that type once (for "like" it stays a regex),
     * then every row's decoded item is tested.
     */
    private TIntArrayList getSelectedRows(String column, String value, String operation)
            throws ParseException {
        TIntArrayList targetRows = new TIntArrayList();

        String orgValue = value;
        if(value!= null && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            value = value.substring(1, value.length() - 1);
        }
        if(!columns.contains(column) || columnTypeMap == null || !columnTypeMap.containsKey(column)) {
            throw new SmelterException("Wrong column", "Wrong column " + column);
        }

        // getGenericInterfaces returns only the interfaces the class itself declares; String,
        // Integer and Date declare Comparable directly, and its type name contains
        // java.lang.Comparable.
        Type[] genericTypes = columnTypeMap.get(column).getGenericInterfaces();

        List<Type> types = Arrays.asList(genericTypes);
        boolean comparable = false;

        for(Type type : types) {
            if(type.toString().contains("java.lang.Comparable")) {
                comparable = true;
            }
        }

        if(!comparable) {
            throw new SmelterException("Column data type is not comparable", "Not comparable data type for column: " + column + " type: " + columnTypeMap.get(column));
        }

        if(comparable) {
            Comparable cValue = null;
            // A like pattern stays a regex string, so it is not converted to the column type.
            if(!"like".equalsIgnoreCase(operation)) {
                cValue = (Comparable) DataStructureUtil.asType(value, columnTypeMap.get(column));
            }

            if(value == null || value.length() == 0) {
                throw new SmelterException("Wrong select value");
            }

            for(int i = 0; i < getSize(); i++) {
                Comparable o = (Comparable) PrimitiveByteUtil.toPrimitive(getRawData(column, i),
                        columnTypeMap.get(column));
                if (o == null && !SUPPORT_NULL_OPERATION.contains(operation)) {
                    continue;
                }
                if("is not".equals(operation) || "!=".equals(operation)) {
                    // A bare null, in any case, tests for null items, while a quoted "null" is
                    // compared as ordinary text; so name = null selects rows decoding to null, and
                    // name = "null" selects the text null.
                    if("null".equalsIgnoreCase(value) && !orgValue.equalsIgnoreCase("\"null\"")) {
                        if(null != o) {
                            targetRows.add(i);
                        }
                    } else if(!cValue.equals(o))  {
                        targetRows.add(i);
                    }
                } else if("is".equals(operation) || "=".equals(operation)) {
                    if("null".equalsIgnoreCase(value) && !orgValue.equalsIgnoreCase("\"null\"")) {
                        if(null == o) {
                            targetRows.add(i);
                        }
                    } else if(cValue.equals(o)) {
                        targetRows.add(i);
                    }
                } else if(">".equals(operation)) {
                    // The comparisons are written from the query value's side: value 30 with item
                    // 42 gives 30.compareTo(42) < 0, so the row is selected by ">".
                    if(cValue.compareTo(o) < 0) {
                        targetRows.add(i);
                    }
                } else if("<".equals(operation)) {
                    if(cValue.compareTo(o) > 0) {
                        targetRows.add(i);
                    }
                } else if(">=".equals(operation)) {
                    if(cValue.compareTo(o) <= 0) {
                        targetRows.add(i);
                    }
                } else if("<=".equals(operation)) {
                    if(cValue.compareTo(o) >= 0) {
                        targetRows.add(i);
                    }
                } else if("not in".equals(operation)) {
                    // A list value may be wrapped in brackets; it is split by
                    // DataStructureUtil.asList and each part is converted to the column type. The
                    // brackets are stripped during the first row, so later rows see the bare list.
                    if(value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {
                        value = value.substring(1, value.length() - 1);
                    }
                    List<String> values = DataStructureUtil.asList(value);
                    List<Object> vals = new ArrayList<>();
                    for(String val : values) {
                        vals.add(DataStructureUtil.asType(val, columnTypeMap.get(column)));
                    }
                    if(!vals.contains(o)) {
                        targetRows.add(i);
                    }
                } else if("in".equals(operation)) {
                    if(value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {
                        value = value.substring(1, value.length() - 1);
                    }

                    List<String> values = DataStructureUtil.asList(value);
                    Set<Object> vals = new HashSet<>();
                    for(String val : values) {
                        vals.add(DataStructureUtil.asType(val, columnTypeMap.get(column)));
                    }
                    if(vals.contains(o)) {
                        targetRows.add(i);
                    }
                } else if("like".equals(operation)) {
                    // Pattern.matches needs the whole text to match: ab.* matches abc but not
                    // xabc.
                    if(Pattern.matches(value, o.toString())) {
                        targetRows.add(i);
                    }
                }
            }
        }

        return targetRows;
    }

    /**
     * A single condition becomes a leaf. Otherwise parseQuery splits the top level into
     * conditions, bracketed groups and connector tokens, and the loop folds them left to right: a
     * connector takes the tree so far as its left child and the next operand as its right. So a=1
     * and b=2 or c=3 becomes ((a=1 and b=2) or c=3); only brackets change the grouping. Two
     * operands with no connector between them throw.
     */
    public QueryNode createQueryTree(String query) {
        if(isAtomicQuery(query)) {
            return new QueryNode(query);
        }

        String[] queries = parseQuery(query);

        if(queries.length == 0) {
            return null;
        }

        String pre = queries[0];
        QueryNode root = createQueryTree(pre);

        for(int i = 1; i < queries.length; i++) {
            String cur = queries[i];

            QueryNode curNode = createQueryTree(cur);

            // Connector tokens are themselves atomic, so each arrives here as a childless node; an
            // empty right slot is filled before a new connector takes over the root.
            if(isQueryOperation(root.getQuery()) && root.getRightt() == null) {
                root.setRightt(curNode);
            } else if(isQueryOperation(curNode.getQuery()) && curNode.getLeft() == null) {
                curNode.setLeft(root);
                root = curNode;
            } else {
                throw new RuntimeException("Wrong query: " + query);
            }
        }

        return root;
    }

    private boolean isQueryOperation(String query) {
        if("and".equals(query) || "or".equals(query)) {
            return true;
        }
        return false;
    }

    /**
     * The bare words and/or count as atomic, so they become leaf nodes that the tree builder then
     * fills. Text with no brackets and no " and " or " or " is atomic. For text ending in a quote,
     * connectors inside the first quoted part are ignored, so name = "x and y" stays atomic, while
     * a connector found outside it makes the text compound. Anything else is compound.
     */
    private boolean isAtomicQuery(String query) {
        if("and".equals(query) || "or".equals(query)) {
            return true;
        }

        if(!query.contains("(") && !query.contains(")") && !query.contains(" and ") && !query.contains(" or ")) {
            return true;
        }

        if(query.charAt(query.length() - 1) == '"') {
            int num = 0;
            for(int i = 0 ; i < query.length(); i++) {
                char c = query.charAt(i);

                // num stops at 2, so it is 1 only between the first and second quote, the span
                // where connectors are ignored.
                if(num < 2 && c == '"') {
                    num++;
                }

                // only a connector after the closing quote splits the query
                if(num != 1) {
                    if(( i + 6 < query.length()
                            && query.substring(i + 1, i+6).equals(" and "))
                            || (i + 5 < query.length()
                            && query.substring(i + 1, i+5).equals(" or "))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Splits the top level into tokens. Text inside the outermost brackets becomes one token
     * without its brackets, to be parsed again by createQueryTree. Quoted text is skipped whole,
     * so brackets or connectors inside quotes do not split. Connectors at depth 0 first emit any
     * pending text, then themselves. Example: (a=1 or b=2) and c=3 gives [a=1 or b=2, and, c=3].
     */
    String[] parseQuery(String query) {
        List<String> queries = new ArrayList<>();

        int bracketNum = 0;
        int currentPos = 0;
        int bracketBegin = 0;

        for(int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);

            if(c == '(') {
                if(bracketNum == 0) {
                    bracketBegin = i;
                }
                bracketNum++;
                // After an opening bracket, the spaces that follow are skipped; i stops on the
                // last space so the loop's own increment lands on the first non-space character.
                currentPos++;

                if(i < query.length() - 1) {
                    char ci = query.charAt(i + 1);

                    if(ci == ' ') {
                        do {
                            i++;
                            ci = query.charAt(i);
                        } while (ci == ' ');
                        i--;
                    }
                }
            } else if(c == ')') {
                bracketNum--;
                if(bracketNum == 0) {
                    if(bracketBegin < i) {
                        queries.add(query.substring(bracketBegin + 1, i).trim());
                        bracketBegin = i + 1;
                    }
                }
                // currentPos jumps past the closing bracket and the one character after it.
                currentPos = i + 2;
            } else if(c == '"') {
                // Scans to the next double quote, with no escape handling; at depth 0 the text
                // from currentPos through the closing quote is emitted as one condition, such as
                // name = "a b".
                i++;
                while(query.charAt(i) != '"') {
                    i++;
                }
                if(currentPos < i) {
                    if (bracketNum == 0) {
                        queries.add(query.substring(currentPos, i + 1).trim());
                    }
                }
                currentPos = i + 1;
            } else if( i <= query.length() - 5 && c == ' '
                    && query.charAt(i+1) == 'a'
                    && query.charAt(i+2) == 'n'
                    && query.charAt(i+3) == 'd'
                    && query.charAt(i+4) == ' ') {
                // Inside brackets the connector is left alone, since the bracketed text is taken
                // whole; skipping four characters resumes the scan after the connector's trailing
                // space.
                if(bracketNum == 0) {
                    if (currentPos < i) {
                        queries.add(query.substring(currentPos, i).trim());
                    }
                    queries.add("and");
                    currentPos = i + 5;
                    i+=4;
                }
            } else if(i <= query.length() - 4 && c == ' '
                    && query.charAt(i+1) == 'o'
                    && query.charAt(i+2) == 'r'
                    && query.charAt(i+3) == ' ') {
                if(bracketNum == 0) {
                    if (currentPos < i) {
                        queries.add(query.substring(currentPos, i).trim());
                    }
                    queries.add("or");
                    currentPos = i + 4;
                    i+=3;
                }
            }
        }

        // Whatever follows the last token, such as a final condition with no quotes, is emitted
        // here.
        if(currentPos < query.length()) {
            String trim = query.substring(currentPos).trim();
            if(trim != null && trim.length() > 0) {
                queries.add(trim);
            }
        }

        return queries.toArray(new String[0]);
    }

    private void addColumnItem(String column, byte[] item) {
        addColumnItem(columns.indexOf(column), item);
    }

    private void addColumnItem(String column, Object item) {
        addColumnItem(columns.indexOf(column), PrimitiveByteUtil.toByta(item));
    }

    /**
     * Appends one item to one column and records its end offset; callers add a full row across all
     * columns and bump size themselves.
     */
    private void addColumnItem(int column, byte[] item) {
        TByteArrayList cData = data.get(column);
        cData.addAll(item);
        columnItemPosition.get(column).add(cData.size());
    }

    private void addColumnItemPos(String column) {
        int col = columns.indexOf(column);
        TByteArrayList cData = data.get(col);
        columnItemPosition.get(col).add(cData.size());
    }

    /**
     * Records an empty item by repeating the column's current end offset; join uses it for the
     * columns a row has no value for.
     */
    private void addColumnItemPos(int column) {
        TByteArrayList cData = data.get(column);
        columnItemPosition.get(column).add(cData.size());
    }

    /**
     * With on left null, the join uses the column names both frames share, as an inner join.
     */
    public DataFrame join(DataFrame dataFrame) {
        List<String> cols = null;
        return join(dataFrame, "inner", cols, null, null);
    }

    public DataFrame join(DataFrame dataFrame, String... columns) {
        List<String> on = new ArrayList<>();
        for(String col : columns) {
            on.add(col);
        }
        return join(dataFrame, "inner", on, null, null);
    }

    /**
     * Defaults are inner, suffixes _x and _y, and every shared name as the join key; each key
     * column must have the same type in both frames. The result has the key columns first, then
     * this frame's other columns, then the other frame's, with that order swapped for right. A
     * non-key column that also exists in the other frame gets a suffix. Rows are matched by the
     * MD5 of their length-prefixed key values. helpJoin is called with method 1 for inner, 0 for
     * left, 2 for outer; right swaps the frames so the other frame drives.
     */
    public DataFrame join(DataFrame dataFrame, String how, List<String> on, String lsuffix, String rsuffix) {
        System.out.println(how);
        long s = System.currentTimeMillis();
        if(how == null) {
            how = "inner";
        }

        if(!validateJoinMethod(how)) {
            throw new SmelterException("Wrong join method",
                    String.format("Supported methods: inner outer left, right, but input %s", how));
        }

        if(lsuffix == null) {
            lsuffix = "_x";
        }

        if(rsuffix == null) {
            rsuffix = "_y";
        }

        if(on == null) {
            on = (List<String>) DataStructureUtil.getIntersection(this.columns, dataFrame.columns);
        }

        DataFrame result = new DataFrame();

        // add "on" columns
        for(String col : on) {
            if(columnTypeMap.get(col) != dataFrame.columnTypeMap.get(col)) {
                throw new SmelterException("Different column types",
                        String.format("Can't join with columns with different types: %s, %s",
                                columnTypeMap.get(col),
                                dataFrame.columnTypeMap.get(col)));
            }
            result.data.add(new TByteArrayList());
            result.columnItemPosition.add(new TIntArrayList());
            result.columnTypeMap.put(col, columnTypeMap.get(col));
            result.columns.add(col);
        }

        // Names present in both frames; a non-key column needs a suffix only when it is one of
        // these.
        Set<String> sameColumns = new HashSet<>(DataStructureUtil.getIntersection(this.columns, dataFrame.columns));
        List<String> mySpareColumns = (List<String>) DataStructureUtil.getDifference(this.columns, on);
        List<String> otherSpareColumns = (List<String>) DataStructureUtil.getDifference(dataFrame.columns, on);

        if(!"right".equalsIgnoreCase(how)) {
            for (String col : mySpareColumns) {
                result.data.add(new TByteArrayList());
                result.columnItemPosition.add(new TIntArrayList());
                if (sameColumns.contains(col)) {
                    result.columnTypeMap.put(col + lsuffix, columnTypeMap.get(col));
                    result.columns.add(col + lsuffix);
                } else {
                    result.columnTypeMap.put(col, columnTypeMap.get(col));
                    result.columns.add(col);
                }
            }
        }

        for(String col : otherSpareColumns) {
            result.data.add(new TByteArrayList());
            result.columnItemPosition.add(new TIntArrayList());
            if(sameColumns.contains(col)) {
                result.columnTypeMap.put(col + rsuffix, dataFrame.columnTypeMap.get(col));
                result.columns.add(col + rsuffix);
            } else {
                result.columnTypeMap.put(col, dataFrame.columnTypeMap.get(col));
                result.columns.add(col);
            }
        }

        // For a right join this frame's non-key columns come last, matching helpJoin's swapped
        // arguments in which the other frame acts as the left side.
        if("right".equalsIgnoreCase(how)) {
            for(String col : mySpareColumns) {
                result.data.add(new TByteArrayList());
                result.columnItemPosition.add(new TIntArrayList());
                if(sameColumns.contains(col)) {
                    result.columnTypeMap.put(col + lsuffix, columnTypeMap.get(col));
                    result.columns.add(col + lsuffix);
                } else {
                    result.columnTypeMap.put(col, columnTypeMap.get(col));
                    result.columns.add(col);
                }
            }
        }

        // Both maps hash the same key columns in the same order, so equal key values give equal
        // digests in either frame.
        TCustomHashMap<byte[], TIntArrayList> myHashCodeRowNumberMap
                = calculateMd5HashCodeRowMap(on);

        TCustomHashMap<byte[], TIntArrayList> otherHashCodeRowNumberMap
                = dataFrame.calculateMd5HashCodeRowMap(on);

        if("inner".equalsIgnoreCase(how)) {
            helpJoin(this, dataFrame, on, result, mySpareColumns, otherSpareColumns,
                    myHashCodeRowNumberMap, otherHashCodeRowNumberMap, 1);
        } else if("left".equalsIgnoreCase(how)) {
            helpJoin(this, dataFrame, on, result, mySpareColumns, otherSpareColumns,
                    myHashCodeRowNumberMap, otherHashCodeRowNumberMap, 0);
        } else if("right".equalsIgnoreCase(how)) {
            helpJoin(dataFrame, this, on, result, otherSpareColumns, mySpareColumns,
                    otherHashCodeRowNumberMap, myHashCodeRowNumberMap,0);
        } else if("outer".equalsIgnoreCase(how)) {
            helpJoin(this, dataFrame, on, result, mySpareColumns, otherSpareColumns,
                    myHashCodeRowNumberMap, otherHashCodeRowNumberMap,2);
        }
        long e = System.currentTimeMillis();
        System.out.println("----- join time: " + (e - s));

        return result;
    }

    /**
     * Walks the driving frame's digest map, so result rows follow the map's iteration order rather
     * than source row order. For a key found in both maps, every pair of an other-side row and a
     * driving-side row adds one result row: 2 rows against 3 give 6. With method 0 or 2, unmatched
     * driving rows are added with empty items in the other side's columns. With method 2,
     * unmatched other-side rows then follow, with empty items in the driving side's columns.
     */
    private void helpJoin(DataFrame myDataFrame, DataFrame otherDataFrame,
                          List<String> on, DataFrame result,
                          List<String> mySpareColumns,
                          List<String> otherSpareColumns,
                          TCustomHashMap<byte[], TIntArrayList> myHashCodeRowNumberMap,
                          TCustomHashMap<byte[], TIntArrayList> otherHashCodeRowNumberMap,
                          int method) {

        for(Map.Entry<byte[], TIntArrayList> entry : myHashCodeRowNumberMap.entrySet()) {
            if(otherHashCodeRowNumberMap.contains(entry.getKey())) {
                TIntArrayList otherRows = otherHashCodeRowNumberMap.get(entry.getKey());
                for(int r = 0; r < otherRows.size(); r++) {
                    TIntArrayList myRows = entry.getValue();
                    for (int myR = 0; myR < myRows.size(); myR++) {
                        int row = myRows.get(myR);
                        for (int i = 0; i < on.size(); i++) {
                            String col = on.get(i);
                            // Key values come from the driving row; for a matched pair they equal
                            // the other row's by digest.
                            result.addColumnItem(i, myDataFrame.getRawData(col, row));
                        }

                        for (int i = 0; i < mySpareColumns.size(); i++) {
                            String col = mySpareColumns.get(i);
                            result.addColumnItem(i + on.size(), myDataFrame.getRawData(col, row));
                        }
                        // size can be bumped before the other side's items are added, because
                        // addColumnItem never reads size.
                        result.size++;

                        row = otherRows.get(r);

                        for (int i = 0; i < otherSpareColumns.size(); i++) {
                            String col = otherSpareColumns.get(i);
                            result.addColumnItem(i + on.size() + mySpareColumns.size(),
                                    otherDataFrame.getRawData(col, row));
                        }
                    }
                }
            } else if(method == 0 || method == 2){
                TIntIterator iterator = entry.getValue().iterator();
                while(iterator.hasNext()) {
                    int row = iterator.next();
                    for (int i = 0; i < on.size(); i++) {
                        String col = on.get(i);
                        result.addColumnItem(i, myDataFrame.getRawData(col, row));
                    }

                    for (int i = 0; i < mySpareColumns.size(); i++) {
                        String col = mySpareColumns.get(i);
                        result.addColumnItem(i + on.size(), myDataFrame.getRawData(col, row));
                    }
                    for (int i = 0; i < otherSpareColumns.size(); i++) {
                        result.addColumnItemPos(i + on.size() + mySpareColumns.size());
                    }
                    result.size++;
                }
            }
        }

        if(method == 2) {
            for(Map.Entry<byte[], TIntArrayList> entry : otherHashCodeRowNumberMap.entrySet()) {
                if(!myHashCodeRowNumberMap.contains(entry.getKey())) {
                    TIntIterator iterator = entry.getValue().iterator();
                    while(iterator.hasNext()) {
                        int row = iterator.next();
                        for (int i = 0; i < on.size(); i++) {
                            String col = on.get(i);
                            result.addColumnItem(i, otherDataFrame.getRawData(col, row));
                        }

                        for (int i = 0; i < mySpareColumns.size(); i++) {
                            result.addColumnItemPos(i + on.size());
                        }

                        for (int i = 0; i < otherSpareColumns.size(); i++) {
                            String col = otherSpareColumns.get(i);
                            result.addColumnItem(i + on.size() + mySpareColumns.size(),
                                    otherDataFrame.getRawData(col, row));
                        }

                        result.size++;
                    }
                }
            }
        }
    }

    /**
     * Accepts inner, outer, left and right in any letter case.
     */
    private boolean validateJoinMethod(String method) {
        if("inner".equalsIgnoreCase(method)
                || "outer".equalsIgnoreCase(method)
                || "left".equalsIgnoreCase(method)
                || "right".equalsIgnoreCase(method)) {
            return true;
        }
        return false;
    }

    /**
     * Groups row numbers by the MD5 of their length-prefixed values in the given columns; each
     * list is in ascending row order because rows are scanned in order.
     */
    private TCustomHashMap<byte[], TIntArrayList> calculateMd5HashCodeRowMap(List<String> columns) {
        TCustomHashMap<byte[], TIntArrayList> hashCodeRowMap
                = new TCustomHashMap<>(new ByteArrayHashingStrategy());

        for(int i = 0; i < getSize(); i++) {
            byte[] bytes = DigestUtils.md5(getRowRawData(i, columns));
            if(!hashCodeRowMap.containsKey(bytes)) {
                TIntArrayList list = new TIntArrayList();
                list.add(i);
                hashCodeRowMap.put(bytes, list);
            } else {
                TIntArrayList list = hashCodeRowMap.get(bytes);
                list.add(i);
            }
        }
        return hashCodeRowMap;
    }

    /**
     * Pairs are applied in order, so renaming a to b and then b to c leaves c.
     */
    public void renameColumns(List<Pair<String, String>> namePairs) {
        for(Pair<String, String> namePair : namePairs) {
            renameColumns(namePair);
        }
    }

    /**
     * Both names are trimmed. Every column named oldName is renamed, and the type entry moves to
     * the new key; if oldName is absent, nothing changes.
     */
    public void renameColumns(Pair<String, String> namePair) {
        String oldName = namePair.getLeft().trim();
        String newName = namePair.getRight().trim();

        for(int i = 0; i < columns.size(); i++) {
            String name = columns.get(i);
            if(name.equals(oldName)) {
                columns.set(i, newName);
                columnTypeMap.put(newName, columnTypeMap.get(oldName));
                columnTypeMap.remove(oldName);
            }
        }
    }

    public DataFrame sort(String columns, SortMethod method) {
        return sort(DataStructureUtil.asList(columns), method);
    }

    /**
     * Returns a new frame with this frame's columns in their order and the rows ordered by the
     * sort columns; this frame is not changed. Rows whose keys the comparator finds equal stay
     * together in ascending original order. The index is rebuilt only when this frame has one, and
     * only while copying column 0, so each row's label is added once.
     */
    public DataFrame sort(List<String> columns, SortMethod method) {
        long s = System.currentTimeMillis();

        String message  = checkColumnExistence(columns);
        if(message != null) {
            throw new SmelterException("Column does not exist", message);
        }

        DataFrame result = new DataFrame();
        if(index != null) {
            result.index = new ArrayList();
        }
        result.columns.addAll(this.columns);

        TreeMap<Object[], TIntArrayList> sortRows = gettRowNumberTreeMap(columns, method);

        for(int i = 0; i < this.columns.size(); i++) {
            String col = this.columns.get(i);
            result.columnTypeMap.put(col, columnTypeMap.get(col));

            TByteArrayList cData = new TByteArrayList();
            result.data.add(cData);

            TIntArrayList colPosList = new TIntArrayList();
            result.columnItemPosition.add(colPosList);

            for(Map.Entry<Object[], TIntArrayList> entry : sortRows.entrySet()) {
                TIntArrayList rows = entry.getValue();
                for(int r = 0; r < rows.size(); r++) {
                    int row = rows.get(r);
                    if(i == 0 && result.index != null) {
                        result.index.add(index.get(row));
                    }
                    cData.addAll(getRawData(i, row));
                    colPosList.add(cData.size());
                }
            }
        }

        System.out.println("----- sort time ==============: " );

        result.size = getSize();
        long e = System.currentTimeMillis();
        System.out.println("----- sort time: " + (e - s));

        return result;
    }

    /**
     * Decodes each row's key columns into an Object[] and groups row numbers in a TreeMap ordered
     * by RowComparator; keys the comparator treats as equal share one list, kept in ascending row
     * order.
     */
    private TreeMap<Object[], TIntArrayList> gettRowNumberTreeMap(List<String> columns, SortMethod method) {
        long s = System.currentTimeMillis();
        System.out.println("begin to sort rows....." + s);
        TreeMap<Object[], TIntArrayList> sortRows = new TreeMap(
                new RowComparator(this, columns, method));

        for(int i = 0; i < getSize(); i++) {
            Object[] rowData = getRowData(i, columns);
            if(sortRows.containsKey(rowData)) {
                sortRows.get(rowData).add(i);
            } else {
                TIntArrayList cData = new TIntArrayList();
                cData.add(i);
                sortRows.put(rowData, cData);
            }
        }
        long e = System.currentTimeMillis();
        System.out.println("finish to sort rows....." + e + ", total time: " + (e - s));
        return sortRows;
    }

    /**
     * Builds one column per numeric column, in the HashMap's key order rather than column order,
     * with two rows labelled mean and std. The first addColumn on the empty frame sets size to 2,
     * since the list is longer than the frame.
     */
    public DataFrame describe() {
        Map<String, Double> std = std();
        Map<String, Double> mean = mean();

        DataFrame result = new DataFrame();
        for(String key : mean.keySet()) {
            List cData = new ArrayList();
            cData.add(mean.get(key));
            cData.add(std.get(key));
            result.addColumn(key, cData);
        }
        List<String> index = new ArrayList<>();
        index.add("mean");
        index.add("std");
        result.index = index;

        return result;
    }

    public Map<String, Double> std() {
        Map<String, Double> result = new HashMap<>();
        List<String> numberColumns = getNumberColumns();
        for(int i = 0; i < numberColumns.size(); i++) {
            result.put(numberColumns.get(i), std(numberColumns.get(i)));
        }
        return result;
    }

    public double std(String column) {
        return std(columns.indexOf(column));
    }

    /**
     * Sample standard deviation: the squared deviations from mean(column) over non-null items,
     * divided by size-1, then square-rooted. Example: items 2, 4, 6 have mean 4 and squares
     * 4+0+4=8; 8/2=4, so the result is 2.
     */
    public double std(int column) {
        double mean = mean(column);
        double squareSum = 0.0d;
        for(int i = 0; i < getSize(); i++) {
            Object item = getItem(column, i);
            if(item == null) {
                continue;
            }
            squareSum += Math.pow(((Number)item).doubleValue() - mean, 2);
        }
        return Math.sqrt(squareSum / (getSize() - 1));
    }

    public Map<String, Double> mean() {
        Map<String, Double> result = new HashMap<>();
        List<String> numberColumns = getNumberColumns();
        for(int i = 0; i < numberColumns.size(); i++) {
            result.put(numberColumns.get(i), mean(numberColumns.get(i)));
        }
        return result;
    }

    public double mean(String column) {
        return mean(columns.indexOf(column));
    }

    /**
     * Divides the column sum by the total row count.
     */
    public double mean(int column) {
        Object sum = sum(column);
        return ((Number)sum).doubleValue() / getSize();
    }

    public Object sum(String column) {
        return sum(columns.indexOf(column));
    }

    /**
     * Folds DataStructureUtil.sum over the items from row 0; on a frame with no rows getItem
     * returns null, so the result is null.
     */
    public Object sum(int column) {
        Object result = getItem(column, 0);
        for(int i = 1; i < getSize(); i++) {
            Object newItem = getItem(column, i);
            result = DataStructureUtil.sum((Number) result, (Number) newItem);
        }
        return result;
    }

    public Object max(String column) {
        return max(columns.indexOf(column));
    }

    /**
     * Keeps the first largest item on ties, since only a strictly greater compare replaces it; a
     * frame with no rows gives null.
     */
    public Object max(int column) {
        Object result = getItem(column, 0);
        for(int i = 1; i < getSize(); i++) {
            Object newItem = getItem(column, i);
            if(DataStructureUtil.compare(newItem, result) > 0) {
                result = newItem;
            }
        }
        return result;
    }

    public Object min(String column) {
        return min(columns.indexOf(column));
    }

    /**
     * Keeps the first smallest item on ties; a frame with no rows gives null.
     */
    public Object min(int column) {
        Object result = getItem(column, 0);
        for(int i = 1; i < getSize(); i++) {
            Object newItem = getItem(column, i);
            if(DataStructureUtil.compare(newItem, result) < 0) {
                result = newItem;
            }
        }
        return result;
    }

    public Object[] top(String column, int number) {
        return top(columns.indexOf(column), number);
    }

    /**
     * Keeps at most number distinct values in a TreeSet; once it is full, a new value larger than
     * the smallest one replaces it. The array is filled from its end, so it comes out largest
     * first. Example: 5, 1, 9, 7 with number 2 go {1,5}, then {5,9}, then {7,9}, giving [9,7].
     * With fewer distinct values than number, the leading slots stay null.
     */
    public Object[] top(int column, int number) {
        long s = System.currentTimeMillis();
        TreeSet result = new TreeSet();

        for(int i = 0; i < getSize(); i++) {
            Object newItem = getItem(column, i);

            if(result.size() < number) {
                result.add(newItem);
            } else {
                if(!result.contains(newItem)) {
                    if(((Comparable)result.first()).compareTo((Comparable) newItem) < 0) {
                        result.remove(result.first());
                        result.add(newItem);
                    }
                }
            }
        }

        Object[] topN = new Object[number];

        int i = number - 1;
        for(Object o : result) {
            topN[i] = o;
            i--;
        }

        long e = System.currentTimeMillis();
        System.out.println("----- top time: " + (e - s));
        return topN;
    }

    public Object[] tail(String column, int number) {
        return tail(columns.indexOf(column), number);
    }

    /**
     * Keeps at most number ComparableRow entries in a TreeSet ordered ascending by RowComparator
     * over the given columns; once it is full, a row that compares below the current largest entry
     * replaces it. A row matching a kept entry is passed to add again. Each kept entry's getRows
     * values are appended in ascending key order.
     */
    public TIntArrayList tailRows(List<String> columns, int number) {
        long s = System.currentTimeMillis();
        RowComparator comparator = new RowComparator(this, columns, SortMethod.UP);
        TreeSet<ComparableRow> sortRows = new TreeSet<>(comparator);
        for(int i = 0; i < getSize(); i++) {
            ComparableRow cRow = new ComparableRow(i);
            if (sortRows.size() < number) {
                sortRows.add(cRow);
            } else {
                if(sortRows.contains(cRow)) {
                    sortRows.add(cRow);
                } else {
                    if(comparator.compare(sortRows.last(), cRow) > 0) {
                        sortRows.remove(sortRows.last());
                        sortRows.add(cRow);
                    }
                }
            }
        }
        TIntArrayList rowNumber = new TIntArrayList();
        for(ComparableRow row : sortRows) {
            System.out.println(Arrays.toString(row.getRows()));
            rowNumber.addAll(row.getRows());
        }
        long e = System.currentTimeMillis();
        System.out.println("----- tail time: " + (e - s));
        return rowNumber;
    }

    /**
     * Keeps the number smallest distinct values, filled in ascending order from slot 0; 5, 1, 9, 7
     * with number 2 give [1,5]. Slots beyond the distinct count stay null.
     */
    public Object[] tail(int column, int number) {
        long s = System.currentTimeMillis();
        TreeSet result = new TreeSet();

        for(int i = 0; i < getSize(); i++) {
            Object newItem = getItem(column, i);

            if(result.size() < number) {
                result.add(newItem);
            } else {
                if(!result.contains(newItem)) {
                    if(((Comparable)result.last()).compareTo((Comparable) newItem) > 0) {
                        result.remove(result.last());
                        result.add(newItem);
                    }
                }
            }
        }

        Object[] tailN = new Object[number];

        int i = 0;
        for(Object o : result) {
            tailN[i] = o;
            i++;
        }
        long e = System.currentTimeMillis();
        System.out.println("----- tail time: " + (e - s));

        return tailN;
    }

    /**
     * Appends the other frame's rows to this one and returns this. Shared columns copy the other's
     * items, columns only here get an empty item per appended row, and columns only in the other
     * frame are added with empty items for the existing rows followed by the other's items. size
     * grows only at the end, so the third pass still sees the old row count. A null or row-less
     * frame leaves this one unchanged.
     */
    public DataFrame concat(DataFrame dataFrame) {
        if(dataFrame == null || dataFrame.getSize() == 0) {
            return this;
        }

        List<String> columns = (List<String>) DataStructureUtil.getIntersection(this.columns, dataFrame.columns);
        for(int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            int colPos = this.columns.indexOf(col);
            int otherColPos = dataFrame.columns.indexOf(col);
            TByteArrayList cData = data.get(colPos);

            for (int j = 0; j < dataFrame.getSize(); ) {
                try {
                    cData.addAll(dataFrame.getRawData(otherColPos, j));
                    columnItemPosition.get(colPos).add(cData.size());
                    j++;
                } catch (Exception e) {
                    System.out.println("---------------------------- " + i + ", " + j);
                    e.printStackTrace();
                    throw new SmelterException("----", e);
                }
            }
        }

        columns = (List<String>) DataStructureUtil.getDifference(this.columns, dataFrame.columns);
        for(int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            int colPos = this.columns.indexOf(col);
            TByteArrayList cData = data.get(colPos);
            for(int j = 0; j < dataFrame.getSize(); j++) {
                columnItemPosition.get(colPos).add(cData.size());
            }
        }

        columns = (List<String>) DataStructureUtil.getDifference(dataFrame.columns, this.columns);
        this.columns.addAll(columns);
        for(int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            columnTypeMap.put(col, dataFrame.columnTypeMap.get(col));

            TByteArrayList newCData = new TByteArrayList();
            data.add(newCData);

            TIntArrayList newColPosList = new TIntArrayList();
            columnItemPosition.add(newColPosList);

            // getSize() is still this frame's old row count here, so the new column gets one empty
            // item per existing row before the appended ones.
            for(int j = 0; j < getSize(); j++) {
                newColPosList.add(0);
            }

            int otherColPos = dataFrame.columns.indexOf(col);

            for(int j = 0; j < dataFrame.getSize(); j++) {
                newCData.addAll(dataFrame.getRawData(otherColPos, j));
                newColPosList.add(newCData.size());
            }
        }

        size += dataFrame.size;

        return this;
    }

    public DataFrame pivot(String indexColumns, String columns, String valueColumns) {
        PivotFunction function = null;
        return pivot(indexColumns, columns, valueColumns, function);
    }

    /**
     * Single-name strings are split into lists by DataStructureUtil.asList.
     */
    public DataFrame pivot(String indexColumns, String columns, String valueColumns, PivotFunction function) {
        return pivot(DataStructureUtil.asList(indexColumns),
                DataStructureUtil.asList(columns),
                DataStructureUtil.asList(valueColumns),
                function);
    }

    public DataFrame pivot(List<String> indexColumns,
                           List<String> columns,
                           List<String> valueColumns,
                           PivotFunction function) {
        String method = null;
        return pivot(indexColumns, columns, valueColumns, function, method, "_");
    }

    /**
     * "mean" in any case becomes a MeanPivotFunction applied after the pivot, with no per-cell
     * method; any other method string combines the cells directly.
     */
    public DataFrame pivot(String indexColumns, String columns, String valueColumns, String method) {
        if("mean".equalsIgnoreCase(method)) {
            method = null;
            List<String> indexCols = DataStructureUtil.asList(indexColumns);
            PivotFunction function = new MeanPivotFunction(indexCols);
            return pivot(indexCols, DataStructureUtil.asList(columns),
                    DataStructureUtil.asList(valueColumns), function, method, "_");
        }
        return pivot(DataStructureUtil.asList(indexColumns),
                DataStructureUtil.asList(columns),
                DataStructureUtil.asList(valueColumns),
                method);
    }

    private DataFrame pivot(List<String> indexColumns,
                            List<String> columns,
                            List<String> valueColumns,
                            String method) {
        return pivot(indexColumns, columns, valueColumns, null, method, "_");
    }

    /**
     * Uses every numeric column as a value column.
     */
    public DataFrame pivot(List<String> indexColumns,
                           List<String> columns,
                           String method) {
        List<String> valueColumns = getNumberColumns();
        return pivot(indexColumns, columns, valueColumns, null, method, "_");
    }

    private DataFrame pivot(List<String> indexColumns,
                            List<String> columns,
                            List<String> valueColumns,
                            PivotFunction function,
                            String method,
                            String separator) {
        // The "*" key supplies the default method for every output column; the map-based overload
        // also accepts entries keyed by a specific output column name.
        Map<String, String> colMethods = new HashMap<>();
        colMethods.put("*", method);
        return pivot(indexColumns, columns, valueColumns, function, colMethods, separator);
    }

    DataFrame pivot(List<String> indexColumns, List<String> columns,
                    List<String> valueColumns, PivotFunction function,
                    Map<String, String> methods, String separator) {
        return pivot(indexColumns, columns, valueColumns, function, methods, separator, null);
    }

    /**
     * Output has the index columns first, then one column per pivot-value combination and value
     * column, named by the pivot values each followed by the separator, then the value column
     * name; for example city NY and value sales give NY_sales. There is one output row per
     * distinct index key, ascending. Cells combine through operate when a method is set; otherwise
     * values are appended into the same item. Missing combinations stay empty. function, if given,
     * post-processes the whole result.
     */
    private DataFrame pivot(List<String> indexColumns, List<String> columns,
                    List<String> valueColumns, PivotFunction function,
                    Map<String, String> methods, String separator,
                    TreeMap<Object[], TIntArrayList> treeMap) {

        if(!DataStructureUtil.isEmpty(columns)) {
            validateColumns(columns);
        }

        if(DataStructureUtil.isEmpty(valueColumns)) {
            throw new SmelterException("Wrong column name",
                    "Must set at least one value column");
        } else {
            validateColumns(valueColumns);
        }

        List<String> indexCols = null;
        if(indexColumns != null && indexColumns.size() > 0) {
            indexCols = new ArrayList<>(indexColumns);
            validateColumns(indexCols);
        }

        TIntArrayList indexColsList = DataStructureUtil.getIndexList(indexColumns, this.columns);
        TIntArrayList columnsList = DataStructureUtil.getIndexList(columns, this.columns);
        TIntArrayList valColsList = DataStructureUtil.getIndexList(valueColumns, this.columns);
        DataFrame result = new DataFrame();
        if(DataStructureUtil.isEmpty(indexCols)) {
            pivotWithNoIndexCols(valueColumns, methods, separator, columnsList, valColsList, result);
        } else {
            for (String col : indexCols) {
                result.columns.add(col);
                result.columnTypeMap.put(col, columnTypeMap.get(col));
                result.data.add(new TByteArrayList());
                result.columnItemPosition.add(new TIntArrayList());
            }

            TreeMap<Object[], TIntArrayList> sortRows = treeMap;
            if(sortRows == null) {
                sortRows = gettRowNumberTreeMap(indexColumns, SortMethod.UP);
            }

            int indexRow = 0;
            for (Map.Entry<Object[], TIntArrayList> entry : sortRows.entrySet()) {
                TIntArrayList rows = entry.getValue();

                // All rows of a group share the key under the comparator, so the key values come
                // from the group's first row.
                for(int c = 0; c < indexColsList.size(); c++) {
                    result.data.get(c).addAll(getRawData(indexColsList.get(c), rows.get(0)));
                    result.columnItemPosition.get(c).add(result.data.get(c).size());
                }

                for (int r = 0; r < rows.size(); r++) {
                    int row = rows.get(r);

                    StringBuilder colBuilder = new StringBuilder();
                    for(int c = 0; c < columnsList.size(); c++) {
                        // Items go through StringBuilder.append, so a null item contributes the
                        // text null; the value 2020 with separator _ contributes 2020_.
                        colBuilder.append(getItem(columnsList.get(c), row)).append(separator);
                    }

                    for(int c = 0; c < valColsList.size(); c++) {
                        int orgColPos = valColsList.get(c);
                        String col = String.format("%s%s", colBuilder.toString(), valueColumns.get(c));
                        String method = methods.containsKey(col) ? methods.get(col) : methods.get("*");

                        // A newly seen output column first gets one empty item per finished output
                        // row, at offset 0 since its bytes are still empty, then this row's first
                        // value, or the Integer 1 for count.
                        if(!result.columns.contains(col)) {
                            result.columns.add(col);
                            result.columnTypeMap.put(col, columnTypeMap.get(valueColumns.get(c)));

                            TByteArrayList newData = new TByteArrayList();
                            TIntArrayList newColPos = new TIntArrayList();

                            for(int i = 0; i < result.getSize(); i++) {
                                newColPos.add(newData.size());
                            }

                            if(!"count".equalsIgnoreCase(method)) {
                                newData.addAll(getRawData(valColsList.get(c), row));
                            } else {
                                result.columnTypeMap.put(col, Integer.class);
                                newData.addAll(PrimitiveByteUtil.toByta(1));
                            }

                            newColPos.add(newData.size());

                            result.data.add(newData);
                            result.columnItemPosition.add(newColPos);
                        } else {
                            // With a method, the current cell is decoded and combined; setItem
                            // runs only when operate returns a different object reference, so
                            // first usually leaves the cell untouched.
                            Object value = getItem(orgColPos, row);
                            int newColPos = result.columns.indexOf(col);
                            TByteArrayList newColData = result.data.get(newColPos);
                            TIntArrayList newColPosList = result.columnItemPosition.get(newColPos);

                            if(method != null) {
                                Object orgValue = result.getItem(newColPos, indexRow);

                                Object newVal = operate(orgValue, value, method);
                                if(newVal != orgValue) {
                                    result.setItem(newColPos, indexRow, newVal);
                                }
                            } else {
                                // Without a method, the new bytes are inserted right after the
                                // cell's existing bytes, with a TEXT_SEPARATOR byte before a
                                // String value joining a non-empty cell. Only this row's end
                                // offset grows, because indexRow is always the result's last row,
                                // so no later offsets need shifting.
                                int offset = result.getItemOffset(newColPos, indexRow);
                                int length = result.getItemLength(newColPos, indexRow);

                                byte[] bytes = PrimitiveByteUtil.toByta(value);
                                offset += length;
                                int paddingLength = 0;
                                if(bytes != null && bytes.length > 0 && length > 0 && value instanceof String) {
                                    newColData.insert(offset, new byte[]{PrimitiveByteUtil.TEXT_SEPARATOR});
                                    offset++;
                                    paddingLength = 1;
                                }
                                if(bytes != null) {
                                    newColData.insert(offset, bytes);
                                }

                                if(newColPosList.size() >= indexRow + 1) {
                                    newColPosList.set(indexRow, newColPosList.get(indexRow)
                                            + bytes.length + paddingLength);
                                } else {
                                    newColPosList.add(newColData.size());
                                }
                            }
                        }
                    }
                }
                // Closes the output row: size and indexRow advance, and any column without an
                // offset for this row gets an empty item, keeping every column at one offset per
                // row.
                result.size++;
                indexRow++;
                for(int c = 0; c < result.columns.size(); c++) {
                    TIntArrayList colPosList = result.columnItemPosition.get(c);
                    for(int m = colPosList.size(); m < indexRow; m++) {
                        colPosList.add(result.data.get(c).size());
                    }
                }
            }
        }

        if(function != null) {
            result = function.calculate(result);
        }

        return result;
    }

    /**
     * Produces a single output row. Each combination column starts with the first matching value,
     * or 1 for count; later rows either combine into that cell through operate or, with no method,
     * are appended, with a TEXT_SEPARATOR byte before each non-empty String value. size becomes 1
     * as soon as any column is created.
     */
    private void pivotWithNoIndexCols(List<String> valueColumns, Map<String, String> methods,
                                        String separator, TIntArrayList columnsList,
                                        TIntArrayList valColsList, DataFrame result) {
        for(int i = 0; i < getSize(); i++) {
            StringBuilder colBuilder = new StringBuilder();
            for(int c = 0; c < columnsList.size(); c++) {
                colBuilder.append(getItem(columnsList.get(c), i)).append(separator);
            }

            for(int c = 0; c < valColsList.size(); c++) {
                int orgColPos = valColsList.get(c);
                String col = String.format("%s%s", colBuilder.toString(), valueColumns.get(c));

                if(!result.columns.contains(col)) {
                    result.columnTypeMap.put(col, columnTypeMap.get(valueColumns.get(c)));
                    TByteArrayList newColData = new TByteArrayList();
                    TIntArrayList newColPosList = new TIntArrayList();
                    String method = methods.containsKey(col) ? methods.get(col) : methods.get("*");
                    if(method != null) {

                        if (!"count".equalsIgnoreCase(method)) {
                            newColData.addAll(getRawData(orgColPos, i));
                        } else {
                            result.columnTypeMap.put(col, Integer.class);
                            newColData.addAll(PrimitiveByteUtil.toByta(1));
                        }

                        newColPosList.add(newColData.size());
                    } else {
                        newColData.addAll(getRawData(orgColPos, i));
                        newColPosList.add(newColData.size());
                    }

                    result.data.add(newColData);
                    result.columnItemPosition.add(newColPosList);
                    result.columns.add(col);
                    result.size = 1;
                } else {
                    int newColPos = result.columns.indexOf(col);
                    Object value = getItem(orgColPos, i);
                    TByteArrayList newColData = result.data.get(newColPos);
                    TIntArrayList newColPosList = result.columnItemPosition.get(newColPos);
                    String method = methods.containsKey(col) ? methods.get(col) : methods.get("*");

                    if(method != null) {
                        Object orgValue = result.getItem(newColPos, 0);

                        Object newVal = operate(orgValue, value, method);
                        if(newVal != orgValue) {
                            result.setItem(newColPos, 0, newVal);
                        }
                    } else {

                        int offset = result.getItemOffset(newColPos, 0);
                        int length = result.getItemLength(newColPos, 0);

                        byte[] bytes = PrimitiveByteUtil.toByta(value);
                        offset += length;
                        if(bytes != null && bytes.length > 0 && value instanceof String) {
                            newColData.insert(offset, new byte[]{PrimitiveByteUtil.TEXT_SEPARATOR});
                            offset++;
                        }
                        if(bytes != null) {
                            newColData.insert(offset, bytes);
                        }

                        // With only one row, the cell's end offset equals the column's total byte
                        // count.
                        newColPosList.set(0, newColData.size());
                    }
                }
            }
        }
    }

    /**
     * Throws, naming every missing column at once, when any listed name is not a column.
     */
    private void validateColumns(List<String> valueColumns) {
        Set missingCols = DataStructureUtil.getMissing(valueColumns, columns);
        if(missingCols.size() > 0) {
            throw new SmelterException("Wrong column name",
                    String.format("Can't find column name: \"%s\"",
                            DataStructureUtil.toString(missingCols)));
        }
    }

    /**
     * Merges a cell's current value with a new one: first keeps the current value unless it is
     * null, last takes the new value unless it is null, sum, max and min use DataStructureUtil,
     * and count adds 1 to an Integer, starting at 1 from null, so three rows give 1, 2, 3. Any
     * other method throws.
     */
    private Object operate(Object orgData, Object newData, String method) {
        switch (method) {
            case "first":
                return orgData != null ? orgData : newData;
            case "last":
                return newData != null ? newData : orgData;
            case "sum":
                return DataStructureUtil.sum((Number) orgData, (Number)newData);
            case "max":
                return DataStructureUtil.max((Comparable) orgData, (Comparable) newData);
            case "min":
                return DataStructureUtil.min((Comparable) orgData, (Comparable) newData);
            case "count":
                return orgData == null ? 1 : (Integer)orgData + 1;
            default:
                throw new SmelterException("Unsupported operation",
                        "Supported methods: sum, max, min, first, last");
        }
    }

    /**
     * A column counts as numeric when its type's direct superclass is Number, as for Integer, Long
     * and Double.
     */
    public List<String> getNumberColumns() {
        List<String> cols = new ArrayList<>();

        for(String col : columns) {
            if(isNumber(col)) {
                cols.add(col);
            }
        }
        return cols;
    }

    public List<String> getDateColumns() {
        List<String> cols = new ArrayList<>();

        for(String col : columns) {
            if(isDate(col)) {
                cols.add(col);
            }
        }
        return cols;
    }

    public List<String> getStringColumns() {
        List<String> cols = new ArrayList<>();

        for(String col : columns) {
            if(isString(col)) {
                cols.add(col);
            }
        }
        return cols;
    }

    private boolean isNumber(String col) {
        return columnTypeMap.get(col).getGenericSuperclass() == Number.class;
    }

    private boolean isDate(String col) {
        return columnTypeMap.get(col) == Date.class;
    }

    private boolean isString(String col) {
        return columnTypeMap.get(col) == String.class;
    }

    /**
     * Fills column by column, so a column whose type differs from the value's class throws after
     * the earlier columns are already filled.
     */
    void fillNull(Object value) {
        for(int i = 0; i < columns.size(); i++) {
            fillNull(i, value);
        }
    }

    public void fillNull(String column, Object value) {
        fillNull(columns.indexOf(column), value);
    }

    /**
     * The value must be non-null and of exactly the column's class. Each item that decodes to null
     * is replaced through setItem, which shifts the later offsets of that column.
     */
    private void fillNull(int column, Object value) {
        if(value == null) {
            throw new SmelterException("Can't use null to fill null value");
        }

        if(columnTypeMap.get(columns.get(column)) != value.getClass()) {
            throw new SmelterException("Value class must be the same with column " + columns.get(column));
        }

        Object cValue = value;
        Class orgClazz = columnTypeMap.get(columns.get(column));
        if(orgClazz != value.getClass()) {
            cValue = PrimitiveByteUtil.toType(value, orgClazz);
        }
        for(int i = 0; i < getSize(); i++) {
            Object item = getItem(column, i);
            if(item == null) {
                setItem(column, i, cValue);
            }
        }
    }

    /**
     * Collects the decoded items of the column in a HashSet. An unknown name gives position -1,
     * for which getItem returns null, so a frame with rows yields just {null}.
     */
    public Set distinct(String column) {
        Set result = new HashSet();
        int colPos = columns.indexOf(column);
        for(int i = 0; i < getSize(); i++) {
            result.add(getItem(colPos, i));
        }
        return result;
    }

    /**
     * Encodes the values by their column's type in column order; columns past the list's length
     * get empty items. A null or empty list adds no row.
     */
    public void addRow(List<Object> rowData) {
        if(rowData == null || rowData.size() == 0) {
            return;
        }

        for(int i = 0; i < rowData.size(); i++) {
            data.get(i).addAll(PrimitiveByteUtil.toByta(rowData.get(i), columnTypeMap.get(columns.get(i))));
            columnItemPosition.get(i).add(data.get(i).size());
        }

        for(int i = rowData.size(); i < columns.size(); i++) {
            columnItemPosition.get(i).add(data.get(i).size());
        }
        size++;
    }

    /**
     * Columns missing from the map get an empty item. A key that is not yet a column creates one,
     * typed by its value's class or String for null, padded with an empty item for each earlier
     * row (size is bumped only afterwards), then given the value.
     */
    public void addRow(Map<String, Object> rowDataMap) {
        for(int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            if(rowDataMap.containsKey(col)) {
                data.get(i).addAll(PrimitiveByteUtil.toByta(rowDataMap.get(col), columnTypeMap.get(col)));
                columnItemPosition.get(i).add(data.get(i).size());
            } else {
                columnItemPosition.get(i).add(data.get(i).size());
            }
        }

        Set<String> orgCols = new HashSet<>(columns);
        for(Map.Entry<String, Object> entry : rowDataMap.entrySet()) {
            if(!orgCols.contains(entry.getKey())) {
                columnTypeMap.put(entry.getKey(), entry.getValue() == null ? String.class : entry.getValue().getClass());
                columns.add(entry.getKey());
                TByteArrayList cData = new TByteArrayList();
                data.add(cData);
                TIntArrayList colPosList = new TIntArrayList();
                columnItemPosition.add(colPosList);
                for(int i = 0; i < getSize(); i++) {
                    colPosList.add(0);
                }
                cData.addAll(PrimitiveByteUtil.toByta(entry.getValue()));
                colPosList.add(cData.size());
            }
        }

        size++;
    }

    /**
     * Adds a column named sum that combines the two columns row by row: two Integer columns give
     * an Integer sum, a String on either side gives concatenation, and anything else gives a
     * Double. When one item is null, the other is encoded as the result type. Example: Integer 3
     * and Double 2.5 give 5.5 as a Double.
     */
    public void add(String sum, String column1, String column2) {
        List<String> checkCols = new ArrayList<>();
        checkCols.add(column1);
        checkCols.add(column2);
        validateColumns(checkCols);

        int col1 = columns.indexOf(column1);
        int col2 = columns.indexOf(column2);

        Class colType1 = columnTypeMap.get(column1);
        Class colType2 = columnTypeMap.get(column2);
        Class sumColType;
        if(colType1 == Integer.class && colType2 == Integer.class) {
            sumColType = Integer.class;
        } else if (colType1 == String.class || colType2 == String.class){
            sumColType = String.class;
        } else {
            sumColType = Double.class;
        }
        TByteArrayList cData = new TByteArrayList();
        TIntArrayList colPosList = new TIntArrayList();

        for(int i = 0; i < getSize(); i++) {
            Object val1 = getItem(col1, i);
            Object val2 = getItem(col2, i);
            if(val1 == null) {
                cData.add(PrimitiveByteUtil.toByta(val2, sumColType));
            } else if (val2 == null) {
                cData.add(PrimitiveByteUtil.toByta(val1, sumColType));
            } else if(sumColType == String.class) {
                cData.add(PrimitiveByteUtil.toByta(
                        String.format("%s%s", val1.toString(), val2.toString())));
            } else {
                // Only the first operand is converted to the result type before
                // DataStructureUtil.add.
                Number s = DataStructureUtil.add((Number) PrimitiveByteUtil.toType(val1, sumColType), (Number) val2);
                cData.add(PrimitiveByteUtil.toByta(s, sumColType));
            }
            colPosList.add(cData.size());
        }

        data.add(cData);
        columnItemPosition.add(colPosList);
        columns.add(sum);
        columnTypeMap.put(sum, sumColType);
    }

    /**
     * Shrinks every column's byte and offset storage to its content, for instance after loading
     * with large initial capacities.
     */
    public void trimData() {
        for(int i = 0; i < columns.size(); i++) {
            data.get(i).trimToSize();
            columnItemPosition.get(i).trimToSize();
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns the stored list itself; a change made through it must keep the columns, offsets and
     * size in step.
     */
    public List<TByteArrayList> getData() {
        return data;
    }

    public List<TIntArrayList> getColumnItemPosition() {
        return columnItemPosition;
    }

    public List getIndex() {
        return index;
    }

    public List<String> getColumns() {
        return columns;
    }

    public Map<String, Class> getColumnTypeMap() {
        return columnTypeMap;
    }
}
