/*
 * Round-trips primitives, strings and a serialized list through ByteUtil's byte conversions. It
 * also checks ByteUtil's quote-aware splitting of CSV lines and DataStructureUtil.addList. Finally
 * it feeds lines into a DataFrame with addLineToDataFrame.
 */
package com.pridero.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pridero.base.DataFrame;

import gnu.trove.list.array.TByteArrayList;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;

import org.junit.Test;

public class ByteUtilTest {

    @Test
    public void convertsPrimitivesInAnyOrder() {
        // The later decoders run in a different order from their encoders, showing each conversion
        // depends only on its own bytes.
        assertEquals(300, ByteUtil.bytesToInt(ByteUtil.intToBytes(300)));
        byte[] five = ByteUtil.longToBytes(5L);
        byte[] half = ByteUtil.doubleToBytes(0.5);
        byte[] third = ByteUtil.doubleToBytes(-1 / 3.0);
        byte[] small = ByteUtil.shortToBytes((short) -7);
        assertEquals(0.5, ByteUtil.bytesToDouble(half), 0);
        assertEquals(-1 / 3.0, ByteUtil.bytesToDouble(third), 0);
        assertEquals(5L, ByteUtil.bytesToLong(five));
        assertEquals(-7, ByteUtil.bytesToShort(small));
        // Long.MIN_VALUE checks that the sign bit and all 64 bits survive.
        assertEquals(Long.MIN_VALUE, ByteUtil.bytesToLong(ByteUtil.longToBytes(Long.MIN_VALUE)));
        // The accented character checks that non-ASCII text survives stringToBytes and
        // bytesToString.
        assertEquals("héllo", ByteUtil.bytesToString(ByteUtil.stringToBytes("héllo")));
        assertArrayEquals(new byte[]{1}, ByteUtil.booleanToBytes(true));
        assertEquals(Arrays.asList(true, false), Arrays.asList(ByteUtil.bytesToBoolean(ByteUtil.booleanToBytes(true)),
                ByteUtil.bytesToBoolean(ByteUtil.booleanToBytes(false))));
        // The ArrayList is serialized by objectToBytes, and byteToObject yields a list equal to
        // [1, 2].
        assertEquals(Arrays.asList(1, 2), ByteUtil.byteToObject(ByteUtil.objectToBytes(new java.util.ArrayList<>(Arrays.asList(1, 2)))));
    }

    @Test
    public void splitsCsvLinesHonouringQuotes() {
        // The quoted cell keeps its comma and loses its quotes, and two adjacent commas give an
        // empty string rather than null.
        assertEquals(Arrays.asList("a", "b, c", "", "d"), ByteUtil.getColumns("a,\"b, c\",,d".getBytes()));
        // A trailing comma yields a final empty column, so three values come back.
        assertEquals(Arrays.asList("x", "y", ""), ByteUtil.getColumns("x,y,".getBytes()));
        assertEquals(Arrays.asList("x", "y,z"), ByteUtil.getColumns("x,\"y,z\"".getBytes()));
        // addList joins the elements pairwise with a comma; the second list is shorter, so "b"
        // becomes "b,".
        assertEquals(Arrays.asList("a,x", "b,"), DataStructureUtil.addList(Arrays.asList("a", "b"), Arrays.asList("x")));
    }

    @Test
    public void addsLineToDataFrameAsRow() {
        DataFrame df = new DataFrame();
        df.addColumn("a");
        df.addColumn("b");
        // Maps each line column position to a DataFrame column index, here 0 to 0 and 1 to 1.
        TIntIntHashMap colIndexMap = new TIntIntHashMap(new int[]{0, 1}, new int[]{0, 1});
        ByteUtil.addLineToDataFrame("x,\"y, z\"".getBytes(), df, null, colIndexMap, new TByteArrayList());
        // With the set {0}, only line column 0 is loaded, so column b gets null for this row;
        // passing null loads every column.
        ByteUtil.addLineToDataFrame("p,q".getBytes(), df, new TIntHashSet(new int[]{0}), colIndexMap, new TByteArrayList());
        assertEquals(2, df.getSize());
        assertEquals(Arrays.asList("x", "p"), df.getColumnData("a"));
        assertEquals(Arrays.asList("y, z", null), df.getColumnData("b"));
    }
}
