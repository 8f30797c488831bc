package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.interfaces.datamodel.IDataModelRecord;
import com.belbelio.debug.core.interfaces.datamodel.IDataTableContent;

import java.util.Collections;
import java.util.List;

/**
 * This class implements an empty {@link IDataTableContent} implementation. It always returns an empty list of {@link IDataModelRecord}s.
 */
class EmptyDataTableContent implements IDataTableContent {

	@Override
	public List<IDataModelRecord> getRecords() {
		return Collections.emptyList();
	}

	@Override
	public boolean hasError() {
		return false;
	}

	/**
	 * Null, consistent with hasError() always returning false.
	 */
	@Override
	public String getError() {
		return null;
	}

}
