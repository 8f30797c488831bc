/*
 * Holds the result of one table read: either a list of records or an error message, set by
 * whichever constructor is used.
 */
package com.belbelio.debug.os.extension.datamodel;

import com.belbelio.debug.core.interfaces.datamodel.IDataModelRecord;
import com.belbelio.debug.core.interfaces.datamodel.IDataTableContent;

import java.util.Collections;
import java.util.List;

/**
 * Provides access to the assembled table records, or the error that prevented reading them.
 * 
 *
 */
public class DataTableContent implements IDataTableContent
{
    private final List<IDataModelRecord> records;
    private final String error;

    public DataTableContent(final List<IDataModelRecord> records)
    {
        this.records = records;
        this.error = null;
    }
    
    public DataTableContent(final String error)
    {
        this.error = error;
        // An error result always carries an empty record list, never null.
        this.records = Collections.emptyList();
    }
    
    
    @Override
    public List<IDataModelRecord> getRecords() 
    {
        return this.records;
    }

    @Override
    public boolean hasError() 
    {
        // An error is present exactly when the string constructor was used with a non-null
        // message.
        if (this.error != null)
        {
            return true;
        }

        return false;
    }

    @Override
    public String getError() 
    {
        return this.error;
    }
}
