package com.belbelio.debug.extension.datamodel;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;

import java.util.List;

/**
 * An IDataModelTable is a table in a result list.
 */
public interface IDataModelTable {
    /**
     * Returns this table's namespace-unique ID.
     * 
     * @return the table ID
     */
    String getId();

    /**
     * Returns the title for the result table page.
     * 
     * @return the table title or null, if no title defined
     */
    String getTitle();

    /**
     * Returns the description for the result table page.
     * 
     * @return the table description or null, if no description defined
     */
    String getDescription();

    /**
     * Returns the help for the result table page.
     * 
     * @return the help or null, if no help defined
     */
    String getHelp();

    /**
     * Returns the schema containing the description of this table's fields.
     * 
     * @return a list of the IDataModelField instances, describing the table's scheme
     */
    List<IDataModelField> getFields();

    /**
     * Returns the records in this table.
     * 
     * @param debugSession the debug session to get the records from
     * 
     * @return a list of the IDataModelRecords
     * 
     * @throws DebugSessionException if the table can't be obtained from the given debug session
     */
    List<IDataModelRecord> getRecords(IDebugSession debugSession) throws DebugSessionException;

}
