package com.belbelio.debug.os.mqx.memberProcessors;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;

/**
 * An interface defining functionality that can be used to
 * process a member to extract information.
 * 
 */
public interface IStructColumnProcessor {
	/**
	 * Get the data cell for this column given an struct to inspect
	 * @param struct the struct instance
	 * @param debugger the debugger interface
	 * @return the cell data
	 * @throws DebugSessionException if reading the memory fails
	 */
	public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger) throws DebugSessionException;
}
