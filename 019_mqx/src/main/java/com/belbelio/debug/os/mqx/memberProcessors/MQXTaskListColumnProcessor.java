/*
 * Shows the tasks waiting in a queue held by a struct member as one comma-separated list of task
 * names, built by the base class's getTaskWaiters.
 */
package com.belbelio.debug.os.mqx.memberProcessors;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.TextCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;

/**
 * A class used to process a member to extract information.
 * 
 */
public class MQXTaskListColumnProcessor extends StructColumnProcessor implements IStructColumnProcessor {

	public MQXTaskListColumnProcessor(String memberName) {
		super(memberName);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.debug.os.mqx.memberProcessors.IStructColumnProcessor#getCellData(com.belbelio.debug.extension.expressions.IExpressionResult, com.belbelio.debug.extension.IDebugSession)
	 */
	@Override
	public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
		throws DebugSessionException {

		IExpressionResult saQueue = struct.getStructureMembers().get(memberName);
		// The member must be a queue struct with SIZE and NEXT; it is walked as TD_STRUCT elements
		// with no offset, so each NEXT is taken to point at the start of a task, and an empty
		// queue gives an empty string.
		String queued = getTaskWaiters(debugger, saQueue);

		return new TextCellData(queued);
	}
}
