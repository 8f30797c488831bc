package com.belbelio.debug.core.interfaces.datamodel;

/**
 * A single record within a data model table.
 *
 */
public interface IDataModelRecord
{
    /**
     * Get the data for this record within the specified field.
     *
     * @param field the field to get data for.
     *
     * @return the specified field data for this, or null if the field is not part of this record.
     */
    IDataModelCellData getCellData(IDataModelField field);
}
