/*
 * Turns one named member of a struct into a numeric table cell: getCellData looks the member up by
 * the name passed to the constructor and reads its value as a number.
 */
package com.belbelio.debug.os.mqx.memberProcessors;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.NumberCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;

/**
 * A class used to process a member to extract information.
 * 
 */
public class IntegralColumnProcessor extends StructColumnProcessor implements IStructColumnProcessor {

	public IntegralColumnProcessor(String memberName) {
		super(memberName);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.debug.os.mqx.memberProcessors.IStructColumnProcessor#getCellData(com.belbelio.debug.extension.expressions.IExpressionResult, com.belbelio.debug.extension.IDebugSession)
	 */
	@Override
	public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
		throws DebugSessionException {

		// The lookup uses the member name held by the base class; a name the struct lacks gives
		// null from the map lookup, so the read that follows cannot succeed.
		IExpressionResult fieldRes = struct.getStructureMembers().get(memberName);
		return new NumberCellData(fieldRes.readAsNumber());
	}
}
