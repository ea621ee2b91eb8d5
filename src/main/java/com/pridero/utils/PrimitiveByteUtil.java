/*
 * Converts cell values to bytes and back, driven by the column's Java class. toByta encodes one
 * value or a whole cell, and when a class is given it runs each value through toType first.
 * toPrimitive and toPrimitiveArray decode, and toByta(raw, from, to) chains a decode and an encode
 * to retype a stored cell. Fixed-width classes are packed back to back and split by width, while
 * text classes are split at the separator, so encoding and decoding must use the same class.
 */
package com.pridero.utils;

import com.pridero.exception.SmelterException;

import gnu.trove.list.array.TByteArrayList;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The codec of DataFrame cells: Integer and Float take 4 bytes, Long, Double and Date 8 bytes,
 * String and BigDecimal the bytes of their text. An empty run of bytes is null; a cell of several
 * text values keeps one 0 byte between two values.
 */
public class PrimitiveByteUtil {

    /**
     * toPrimitiveArray splits text at every 0 byte, so each one inside a cell starts a new value.
     */
    public static final byte TEXT_SEPARATOR = 0;

    /**
     * A Float is written in ByteBuffer's big-endian order and a Date as its epoch milliseconds;
     * any other class, such as Short, raises SmelterException.
     */
    public static byte[] toByta(Object value) {
        if (value == null) {
            return new byte[0];
        } else if (value instanceof Integer) {
            return ByteUtil.intToBytes((Integer) value);
        } else if (value instanceof Float) {
            return ByteBuffer.allocate(4).putFloat((Float) value).array();
        } else if (value instanceof Long) {
            return ByteUtil.longToBytes((Long) value);
        } else if (value instanceof Double) {
            return ByteUtil.doubleToBytes((Double) value);
        } else if (value instanceof Date) {
            return ByteUtil.longToBytes(((Date) value).getTime());
        } else if (value instanceof String || value instanceof BigDecimal) {
            return value.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            throw new SmelterException("Unsupported data type", "Supported data type: String, Integer, Long, Float, Double, BigDecimal, Date, but the data type is " + value.getClass());
        }
    }

    public static byte[] toByta(Object value, Class type) {
        return toByta(toType(value, type));
    }

    /**
     * Nulls are skipped without trace: {"a", null, "b"} as String becomes 'a', 0, 'b' and decodes
     * to two values, while {1, 2} as Integer becomes 8 bytes with no separator.
     */
    public static byte[] toByta(Object[] values, Class type) {
        TByteArrayList result = new TByteArrayList();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            if (!result.isEmpty() && !isFixedWidth(type)) {
                result.add(TEXT_SEPARATOR);
            }
            result.addAll(toByta(value, type));
        }
        return result.toArray();
    }

    /**
     * Each decoded value passes through toType to the target class; an empty cell stays an empty
     * array.
     */
    public static byte[] toByta(byte[] raw, Class from, Class to) {
        Object[] values = toPrimitiveArray(raw, from);
        if (values == null) {
            return new byte[0];
        }
        return toByta(values, to);
    }

    /**
     * Fixed-width classes read only the first 4 or 8 bytes; any class not listed is decoded as
     * UTF-8 text.
     */
    public static Object toPrimitive(byte[] bytes, Class type) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (type == Integer.class) {
            return ByteBuffer.wrap(bytes).getInt();
        } else if (type == Float.class) {
            return ByteBuffer.wrap(bytes).getFloat();
        } else if (type == Long.class) {
            return ByteBuffer.wrap(bytes).getLong();
        } else if (type == Double.class) {
            return ByteBuffer.wrap(bytes).getDouble();
        } else if (type == Date.class) {
            return new Date(ByteBuffer.wrap(bytes).getLong());
        } else if (type == BigDecimal.class) {
            return new BigDecimal(toString(bytes));
        } else {
            return toString(bytes);
        }
    }

    public static Object[] toPrimitiveArray(byte[] bytes, Class type) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        List<Object> result = new ArrayList<>();
        if (isFixedWidth(type)) {
            // Bytes left over beyond whole widths are ignored, so 10 bytes read as Integer give
            // two values.
            int width = type == Integer.class || type == Float.class ? 4 : 8;
            for (int i = 0; i + width <= bytes.length; i += width) {
                result.add(toPrimitive(Arrays.copyOfRange(bytes, i, i + width), type));
            }
        } else {
            int begin = 0;
            // Running up to bytes.length flushes the last value; two separators in a row leave an
            // empty slice, which comes back as null, so 'a', 0, 0, 'b' gives "a", null, "b".
            for (int i = 0; i <= bytes.length; i++) {
                if (i == bytes.length || bytes[i] == TEXT_SEPARATOR) {
                    result.add(toPrimitive(Arrays.copyOfRange(bytes, begin, i), type));
                    begin = i + 1;
                }
            }
        }
        return result.toArray();
    }

    public static Object toType(Object value, Class type) {
        if (value == null || value.getClass() == type) {
            return value;
        }
        if (type == String.class) {
            return value instanceof Date ? DateUtil.format((Date) value) : value.toString();
        }
        // Narrowing uses Number's methods, so Double 2.7 becomes Integer 2 and a Long beyond int
        // range keeps only its low 32 bits.
        if (value instanceof Number && type == Integer.class) {
            return ((Number) value).intValue();
        } else if (value instanceof Number && type == Long.class) {
            return ((Number) value).longValue();
        } else if (value instanceof Number && type == Float.class) {
            return ((Number) value).floatValue();
        } else if (value instanceof Number && type == Double.class) {
            return ((Number) value).doubleValue();
        }
        // Other pairings go to DataStructureUtil.asType, and its ParseException is rethrown as
        // SmelterException naming the value and the class.
        try {
            return DataStructureUtil.asType(value, type);
        } catch (ParseException e) {
            throw new SmelterException("Failed to convert " + value + " to " + type, e);
        }
    }

    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static boolean isFixedWidth(Class type) {
        return type == Integer.class || type == Float.class || type == Long.class
                || type == Double.class || type == Date.class;
    }
}
