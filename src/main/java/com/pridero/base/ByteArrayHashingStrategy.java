/*
 * Lets Trove hash collections key on byte arrays by their contents, using element-wise hashing and
 * equality instead of identity.
 */
package com.pridero.base;

import gnu.trove.strategy.HashingStrategy;

import java.util.Arrays;

public class ByteArrayHashingStrategy implements HashingStrategy<byte[]> {
    @Override
    public int computeHashCode(byte[] arr) {
        return Arrays.hashCode(arr);
    }

    @Override
    public boolean equals(byte[] arr1, byte[] arr2) {
        return Arrays.equals(arr1, arr2);
    }
}
