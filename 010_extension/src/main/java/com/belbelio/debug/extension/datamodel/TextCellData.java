/*
 * Wraps one String as a cell; only getText returns it, and the number and address views are null.
 */
package com.belbelio.debug.extension.datamodel;

import com.belbelio.debug.extension.IAddress;

/**
  * An TextCellData is the type-specific data for an textual cell data.
  */
public class TextCellData extends AbstractCellData {
    private final String value;

    public TextCellData(String value) {
        this.value = value;
    }

    @Override
    public String getText() {
        return this.value;
    }

    @Override
    public Number getNumber() {
        return null;
    }

    @Override
    public IAddress getAddress() {
        return null;
    }

    /**
     * Equality uses String.equals, so cells holding "Abc" and "abc" are not equal.
     */
    @Override
    protected Object getValue() {
        return this.getText();
    }
}
