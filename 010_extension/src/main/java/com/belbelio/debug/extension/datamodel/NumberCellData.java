/*
 * Wraps one Number as a cell; only getNumber returns it, and the text and address views are null.
 */
package com.belbelio.debug.extension.datamodel;

import com.belbelio.debug.extension.IAddress;

/**
  * A NumberCellData is the type-specific data for an numeric cell data.
  */
public class NumberCellData extends AbstractCellData {
    private final Number value;

    public NumberCellData(Number value) {
        this.value = value;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public Number getNumber() {
        return this.value;
    }

    @Override
    public IAddress getAddress() {
        return null;
    }

    /**
     * Equality goes through Number.equals, so a cell holding Integer 1 and one holding Long 1 are
     * not equal.
     */
    @Override
    protected Object getValue() {
        return this.getNumber();
    }
}
