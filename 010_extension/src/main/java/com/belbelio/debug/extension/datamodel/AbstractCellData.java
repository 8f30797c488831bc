/*
 * Gives cell data equality by value: each subclass exposes its one held value through getValue,
 * and equals and hashCode both work from that value, even across subclasses.
 */
package com.belbelio.debug.extension.datamodel;

/**
 * An AbstractCellData provides a basic implementation for a type-specific cell data.
 */
public abstract class AbstractCellData implements IDataModelCellData {
    protected abstract Object getValue();

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj == this)
            result = true;
        else if (obj instanceof AbstractCellData) {
            AbstractCellData that = (AbstractCellData) obj;
            // Two null values count as equal, so a text cell and a number cell that both hold null
            // compare equal and both hash to -37.
            if (this.getValue() == null && that.getValue() == null)
                result = true;
            else if (this.getValue() != null)
                result = this.getValue().equals(that.getValue());
            else
                result = false;
        } else
            result = false;

        return result;
    }

    @Override
    public int hashCode() {
        return this.getValue() != null ? this.getValue().hashCode() : -37;
    }
}
