package com.belbelio.debug.extension.datamodel;

/**
 * An IDataModelRecord is a collection of cell values for a row in a table.
 */
public interface IDataModelRecord {
    /**
     * Returns the data for given field.
     * 
     * @param field the field
     * @return an IDataModelCellData or null, if there is no data for that field
     */
    public IDataModelCellData getCellData(IDataModelField field);
}
