package com.belbelio.debug.core.interfaces.expressions;

/**
 * Represents the byte order of data.
 *
 */
public enum ByteOrder {
    LE (false, false, "LE"),    //$NON-NLS-1$
    BE (true, true, "BE"),      //$NON-NLS-1$
    /**
     * BE8 pairs little-endian code with big-endian data, so code order and data order must be
     * checked separately, not inferred from one flag.
     */
    BE8(false, true, "BE8");    //$NON-NLS-1$

    private final boolean codeOrder;
    private final boolean dataOrder;
    private final String name;

    private ByteOrder(boolean code, boolean data, String name) {
        this.codeOrder = code;
        this.dataOrder = data;
        this.name = name;
    }

    public boolean isBigEndianData() {
        return dataOrder;
    }

    public boolean isBigEndianCode() {
        return codeOrder;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Finds the byte order with the given name
     *
     * @param name name of the byte order
     * @return found ByteOrder, or null
     */
    public static ByteOrder fromName(String name) {
        // Matching is exact and case-sensitive against the short names. An unknown name returns
        // null, and a null name throws NullPointerException.
        if(name.equals(LE.name)) {
            return LE;
        }
        if(name.equals(BE8.name)) {
            return BE8;
        }
        if(name.equals(BE.name)) {
            return BE;
        }
        return null;
    }
}
