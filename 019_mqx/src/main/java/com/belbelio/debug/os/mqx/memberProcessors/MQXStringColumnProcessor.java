/*
 * Shows a struct member as text by reading its value as a number and looking that number up in the
 * mqx_TASKQ_POLICY table of MappedValues, so the cell holds the mapped string instead of the raw
 * value.
 */
package com.belbelio.debug.os.mqx.memberProcessors;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.TextCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MappedValues;

/**
 * A class used to process a member to extract information.
 * 
 */
public class MQXStringColumnProcessor extends StructColumnProcessor implements IStructColumnProcessor {

	public MQXStringColumnProcessor(String memberName) {
		super(memberName);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.debug.os.mqx.memberProcessors.IStructColumnProcessor#getCellData(com.belbelio.debug.extension.expressions.IExpressionResult, com.belbelio.debug.extension.IDebugSession)
	 */
	@Override
	public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
		throws DebugSessionException {

		IExpressionResult fieldRes = struct.getStructureMembers().get(memberName);
		// The value is read as a plain number even though it is named as an address, because it
		// serves only as the key into the mapping.
		long addrVal = fieldRes.readAsNumber();

		// locate the corresponding string
		String value = MappedValues.getValueString("mqx_TASKQ_POLICY", addrVal);
		// Whatever string the mapping returns for this key is shown unchanged.
		return new TextCellData(value);
	}
}
