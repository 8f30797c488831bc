package com.belbelio.debug.service.datamodel;

import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.debug.core.interfaces.datamodel.IDataTableContent;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.IDebugServiceProvider;

import java.util.List;

/**
 * This service enables the user to query the data models supported by the connection
 * as well as their tables, recordsets and their fields
 */
public interface IDataModelService extends IDebugServiceProvider {
	
	/**
	 * Return a list of the data models supported by the current connection and
	 * available to the interpreter state
	 * 
	 * @return an empty list if no data models are available or not supported otherwise a list
	 * of available data models
	 */
	List<IDataModel> getDataModels();
	
	/**
	 * With the given table part retrieve the recordsets from the interpreter state
	 * @param table The table part who's recordset is to be retrieved
	 * @return The recordsets from the table
	 * @throws DebugException
	 */
	IDataTableContent getRecords(IDataModelTable table) throws DebugException;
}
