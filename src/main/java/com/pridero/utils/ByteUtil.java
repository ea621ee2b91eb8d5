/*
 * Converts primitives, strings and serializable objects to and from byte arrays, and parses
 * comma-separated lines that may contain double quotes. Encoders build new arrays in big-endian
 * order. The decoders read back through one shared static 8-byte buffer, which each clears before
 * use. getColumns returns a line's fields as strings. addLineToDataFrame appends the chosen
 * fields' bytes to a DataFrame's per-column data and records end offsets.
 */
package com.pridero.utils;

import com.pridero.base.DataFrame;

import gnu.trove.list.array.TByteArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

public class ByteUtil {
    /**
     * Shared scratch buffer for every bytesTo* decoder. Input longer than 8 bytes overflows it,
     * and input shorter than the target type underflows on read.
     */
    private static ByteBuffer buffer = ByteBuffer.allocate(8);

    public static byte[] shortToBytes(short x) {
        return ByteBuffer.allocate(2).putShort(x).array();
    }

    public static short bytesToShort(byte[] bytes) {
        buffer.clear();
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();
        return buffer.getShort();
    }

    /**
     * Big-endian, matching bytesToInt: 258 becomes {0, 0, 1, 2}.
     */
    public static byte[] intToBytes(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) (i >> 24);
        result[1] = (byte) (i >> 16);
        result[2] = (byte) (i >> 8);
        result[3] = (byte) (i);
        return result;
    }

    public static int bytesToInt(byte[] bytes) {
        buffer.clear();
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();
        return buffer.getInt();
    }

    public static byte[] longToBytes(long x) {
        return ByteBuffer.allocate(8).putLong(x).array();
    }

    public static long bytesToLong(byte[] bytes) {
        buffer.clear();
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();
        return buffer.getLong();
    }

    public static byte[] doubleToBytes(double x) {
        return ByteBuffer.allocate(8).putDouble(x).array();
    }

    public static double bytesToDouble(byte[] bytes) {
        buffer.clear();
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();
        return buffer.getDouble();
    }

    public static byte[] booleanToBytes(boolean x) {
        return new byte[]{(byte) (x ? 1 : 0)};
    }

    public static boolean bytesToBoolean(byte[] bytes) {
        buffer.clear();
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();
        return buffer.get() != 0;
    }

    public static byte[] toByteArray(byte data) {
        return new byte[]{data};
    }

    public static byte[] stringToBytes(String x) {
        // Uses the platform default charset, as bytesToString does.
        return x.getBytes();
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes);
    }

    public static Object byteToObject(byte[] bytes) {
        // Standard Java serialization through commons-lang3.
        return SerializationUtils.deserialize(bytes);
    }

    public static byte[] objectToBytes(Serializable obj) {
        return SerializationUtils.serialize(obj);
    }


    /**
     * Get the columns of the line; commas inside double quotes don't split a column
     */
    public static List<String> getColumns(byte[] lineByte) {
        // Counts quote bytes, and a comma separates fields only after an even count. Quote bytes
        // themselves are never kept, so a doubled quote disappears.
        int quotaNum = 0;
        TByteArrayList itemByte = new TByteArrayList();
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < lineByte.length; i++) {
            byte b = lineByte[i];
            // The last byte closes the final field unless it is a comma. Example: a,"b,c", yields
            // a and b,c, plus an empty trailing field that is added after the loop.
            if (i == lineByte.length - 1 && ',' != b) {
                if ('\"' != b) {
                    itemByte.add(b);
                }
                columns.add(new String(itemByte.toArray()));
                itemByte.clear();
            } else if ('\"' == b) {
                quotaNum++;
            } else if (',' == b) {
                if (quotaNum % 2 == 0) {
                    columns.add(new String(itemByte.toArray()));
                    itemByte.clear();
                } else {
                    itemByte.add(b);
                }
            } else {
                itemByte.add(b);
            }
        }
        // A final comma outside quotes means one more, empty field. An empty array gives an empty
        // list.
        if (lineByte.length > 0 && ',' == lineByte[lineByte.length - 1] && quotaNum % 2 == 0) {
            columns.add("");
        }
        return columns;
    }

    /**
     * Parses like getColumns but stores fields instead of returning them. Each field whose column
     * is in targetColumns, or every field when it is null, is appended to the DataFrame column
     * that colIndexMap maps it to. itemByte is caller scratch and must be empty on entry, or its
     * leftover bytes would prefix the first field.
     */
    public static void addLineToDataFrame(byte[] lineByte,
                                          DataFrame dataFrame,
                                          TIntHashSet targetColumns,
                                          TIntIntMap colIndexMap,
                                          TByteArrayList itemByte) {
        int i = 0;
        int quotaNum = 0;
        int col = 0;
        int effectiveCols = 0;
        for (; i < lineByte.length; i++) {
            byte b = lineByte[i];
            if (i == lineByte.length - 1 && ',' != b) {
                if ('\"' != b) {
                    itemByte.add(b);
                }
                if (targetColumns == null || targetColumns.contains(col)) {
                    dataFrame.getData().get(colIndexMap.get(col)).addAll(itemByte);
                    // Records the column's data size after the append, which is the end offset of
                    // the item just stored.
                    dataFrame.getColumnItemPosition().get(colIndexMap.get(col)).add(dataFrame.getData().get(colIndexMap.get(col)).size());
                    effectiveCols++;
                }
                itemByte.clear();
                col = 0;
            } else if ('\"' == b) {
                quotaNum++;
            } else if (',' == b) {
                if (quotaNum % 2 == 0) {
                    if (targetColumns == null || targetColumns.contains(col)) {
                        dataFrame.getData().get(colIndexMap.get(col)).addAll(itemByte);
                        dataFrame.getColumnItemPosition().get(colIndexMap.get(col)).add(dataFrame.getData().get(colIndexMap.get(col)).size());
                        effectiveCols++;
                    }
                    itemByte.clear();
                    col++;
                } else {
                    itemByte.add(b);
                }
            } else {
                itemByte.add(b);
            }
        }
        // For DataFrame columns from index effectiveCols up, records the current data size again,
        // giving a zero-length item to columns this line did not fill.
        for (i = effectiveCols; i < dataFrame.getColumns().size(); i++) {
            dataFrame.getColumnItemPosition().get(i).add(dataFrame.getData().get(i).size());
        }
        dataFrame.calculateSize();
    }
}
