/*
 * Shows which task a struct member points to: a nonzero pointer is cast to a TD_STRUCT through
 * MqxTaskHelper and the task name is read from that task's template, while a zero pointer is shown
 * as None.
 */
package com.belbelio.debug.os.mqx.memberProcessors;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.TextCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxTaskHelper;

/**
 * A class used to process a member to extract information.
 * 
 */
public class MQXTaskColumnProcessor extends StructColumnProcessor implements IStructColumnProcessor {

	public MQXTaskColumnProcessor(String memberName) {
		super(memberName);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.debug.os.mqx.memberProcessors.IStructColumnProcessor#getCellData(com.belbelio.debug.extension.expressions.IExpressionResult, com.belbelio.debug.extension.IDebugSession)
	 */
	@Override
	public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
		throws DebugSessionException {

		IExpressionResult ownerTD = struct.getStructureMembers().get(memberName);
		String owner;

		// Zero means no task is referenced, so no memory is read through it; any other value is
		// taken as the address of a TD_STRUCT.
		if (ownerTD.readAsNumber() != 0) {
			IExpressionResult tdStructReference =
				MqxTaskHelper.dereferencePointer(debugger, ownerTD);
			// Reading the name follows TASK_TEMPLATE_PTR, so a failed read there raises
			// DebugSessionException to the caller rather than producing a cell.
			owner = MqxTaskHelper.getTaskName(tdStructReference);
		}
		else {
			owner = "None";
		}

		return new TextCellData(owner);
	}
}
