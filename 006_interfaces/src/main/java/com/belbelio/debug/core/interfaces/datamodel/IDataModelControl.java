package com.belbelio.debug.core.interfaces.datamodel;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Control for a particular abstraction layer, allowing data models and data model records to be fetched.
 *
 */
public interface IDataModelControl
{
    /**
     * Get the list of data models applicable to this debug abstraction layer.
     *
     * @return the list of data models.
     */
    List<IDataModel> getDataModels();

    /**
     * Fetches records for a particular data model's particular table from this debug abstraction layer.
     *
     * @param execContext the execution context this fetch should be for.
     * @param table the table to fetch data for.
     * @return an IDataTableContent, containing the fetched records for the specified table if successful, or with an
     * error if not.
     * @throws DebugException if an unexpected error occurs during the data fetch.
     */
    IDataTableContent getRecords(IExecutionContext execContext,
                                 IDataModelTable table) throws DebugException;
}
