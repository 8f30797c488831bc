/*
 * Keeps a private clone of a byte array and hands out only single bytes or fresh copies, so later
 * changes to the caller's array or to returned arrays never reach the stored contents.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import java.util.Arrays;

public class ImmutableByteArray {

    private final byte[] immutableArray;

    public ImmutableByteArray(byte[] immutableArray) {
        this.immutableArray = immutableArray.clone();

    }

    public byte get(int i) {
        return immutableArray[i];
    }

    public String toString() {
        return new StringBuilder("ImmutableByteArray").append(Arrays.toString(immutableArray)).toString();
    }

    public byte[] asArray() {
        return Arrays.copyOf(immutableArray, immutableArray.length);
    }

    /**
     * Throws IllegalArgumentException when size + offset passes the end; e.g. with length 4, size
     * 2 at offset 2 is accepted, but offset 3 is rejected.
     */
    public byte[] asArray(int size, int offset) {
        if (size + offset > immutableArray.length) {
            throw new IllegalArgumentException();
        }
        return Arrays.copyOfRange(immutableArray, offset, offset + size);
    }
}
