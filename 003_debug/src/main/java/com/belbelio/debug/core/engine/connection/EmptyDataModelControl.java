package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.debug.core.interfaces.datamodel.IDataTableContent;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Collections;
import java.util.List;

/**
 * This class implements an empty {@link IDataModelControl} implementation. It always returns an empty list of {@link IDataModel}s and {@link IDataModelRecord}s.
 */
class EmptyDataModelControl implements IDataModelControl {

	/**
	 * Returns the shared immutable empty list, which callers cannot add to.
	 */
	@Override
	public List<IDataModel> getDataModels() {
		return Collections.emptyList();
	}

	/**
	 * Returns a new empty content object for any context or table, so callers always get a
	 * non-null result.
	 */
	@Override
	public IDataTableContent getRecords(IExecutionContext execContext, IDataModelTable table) throws DebugException {
		return new EmptyDataTableContent();
	}

}
