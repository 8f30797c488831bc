package com.belbelio.debug.core.interfaces.datamodel;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * The data found within a single cell of a data table, returned from 
 * {@link IDataModelRecord#getCellData(IDataModelField)} during data model fetches.
 *
 */
public interface IDataModelCellData
{
    /**
     * Get the formatted text for this cell.
     *
     * @return the content of this cell.
     */
    String getText();

    /**
     * Get the numeric value of this cell, if it has one.
     * @return the numeric value of this cell, or null if it is not a numeric field.
     */
    Number getNumber();

    /**
     * Get the address for this cell, if it has one.
     *
     * @return the address for this cell, or null if it does not have an address.
     */
    IAddress getAddress();

    /**
     * Get a description for this cell, giving further information about the cell content.
     *
     * @return the description for this cell, or null if not applicable.
     */
    String getDescription();
}
