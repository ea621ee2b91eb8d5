/*
 * Holds one or more int row indices packed end to end in a byte array, each index taking a 4-byte
 * group from PrimitiveByteUtil. The constructor stores the first index and addRow appends more.
 * toString and getRows decode the array group by group back into ints, so the first group always
 * stays the row the object was built for.
 */
package com.pridero.comparator;

import com.pridero.utils.PrimitiveByteUtil;

import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TIntArrayList;

public class ComparableRow {

    private byte[] rowBytes;

    public ComparableRow(int row) {
        this.rowBytes = PrimitiveByteUtil.toByta(row);
    }

    public byte[] getRowBytes() {
        return rowBytes;
    }

    public void setRowBytes(byte[] rowBytes) {
        this.rowBytes = rowBytes;
    }

    /**
     * Copies the current bytes and the new index's bytes into a fresh list, so each call allocates
     * a new array one group longer.
     */
    public void addRow(int row) {
        TByteArrayList list = new TByteArrayList();
        list.addAll(this.rowBytes);
        list.addAll(PrimitiveByteUtil.toByta(row));
        this.rowBytes = list.toArray();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        byte[] row = new byte[4];
        int pos = 0;
        for (int i = 1; i <= this.rowBytes.length; i ++) {
            byte b = this.rowBytes[i - 1];
            row[pos] = b;
            pos ++;
            if (pos == 4) {
                pos = 0;
                int r = (Integer) PrimitiveByteUtil.toPrimitive(row, Integer.class);
                sb.append(r).append(",");
            }
        }
        // Drops the comma left after the last decoded index, e.g. "3,7," becomes "3,7".
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    public int[] getRows() {
        TIntArrayList result = new TIntArrayList();
        byte[] row = new byte[4];
        int pos = 0;
        for (int i = 1; i <= this.rowBytes.length; i ++) {
            byte b = this.rowBytes[i - 1];
            row[pos] = b;
            pos ++;
            if (pos == 4) {
                pos = 0;
                int r = (Integer) PrimitiveByteUtil.toPrimitive(row, Integer.class);
                result.add(r);
            }
        }

        return result.toArray();
    }
}
