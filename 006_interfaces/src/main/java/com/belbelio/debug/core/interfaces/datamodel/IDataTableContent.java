package com.belbelio.debug.core.interfaces.datamodel;

import java.util.List;

/**
 * The content of a single data table, returned from {@link IDataModelControl#getRecords}
 * during data model fetches.
 *
 */
public interface IDataTableContent
{
    /**
     * Get the list of records within this data table.
     *
     * @return the list of records.
     */
    List<IDataModelRecord> getRecords();

    /**
     * Get whether an error occurred during the fetch of this data table.
     *
     * @return true if an error occurred, or false if not.
     */
    boolean hasError();

    /**
     * Get the error message, if an error occurred.
     *
     * @return an error message.
     */
    String getError();
}
