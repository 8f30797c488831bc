package com.belbelio.debug.os.mqx;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.util.HexNumberHelper;

import java.util.Iterator;
import java.util.Map;

public class MqxTaskHelper implements Iterable<IExpressionResult> {
	
	private MqxQueueStructIterator iterator;

	/* Constructor
	 * Sets up the iterator 
	 */
	public MqxTaskHelper(IDebugSession debugSession) throws DebugSessionException{
		
		if(debugSession == null)
			throw new IllegalArgumentException("IDebugSession cannot be null");

		IExpressionResult queueStructRef = debugSession.evaluateExpression(
			"_mqx_kernel_data->TD_LIST");
		
		// Address of TD_LIST_INFO in a TD_STRUCT placed at 0, which is the member's byte offset.
		// Negated so adding it to a link address gives the descriptor start, e.g. offset 0x10
		// turns 0x20001010 into 0x20001000.
		IExpressionResult offsetExpression = debugSession.evaluateExpression("&(((TD_STRUCT*)0x0)->TD_LIST_INFO)");
		long pointerOffset = -offsetExpression.readAsNumber();
		 
		iterator = new MqxQueueStructIterator(debugSession,queueStructRef,"TD_STRUCT",pointerOffset);
	}
	
	/** 
	 * Helper function that given an address, casts an expression to type TD_STRUCT
	 * 
	 * @param debugger IDebugSession - Debug session
	 * @param TDaddr Address pointing to an initialised TD
	 * 
	 * @returns The TD_STRUCT found at the given address
	 */
	public static IExpressionResult dereferencePointer(IDebugSession debugger, IExpressionResult TDaddr) throws DebugSessionException {
		// TDaddr must hold the start address of a descriptor; no offset is applied before the
		// cast.
		return debugger.evaluateExpression("*(TD_STRUCT*)" + TDaddr.readAsAddress());
	}
	
	/**
	 * 
	 * @param tdStruct IExpressionResult of a TD struct
	 * @return The name of the task contained in TDstruct
	 * @throws DebugSessionException 
	 */
	public static String getTaskName(IExpressionResult tdStruct) throws DebugSessionException{
		
		final IExpressionResult taskTemplate = tdStruct.getStructureMembers().get("TASK_TEMPLATE_PTR").dereferencePointer();
		return taskTemplate.getStructureMembers().get("TASK_NAME").readAsNullTerminatedString();
	}
	
	/**
	 * 
	 * @param tdStruct IExpressionResult of a TD struct
	 * @return The name (and task ID, as ID:Name) of the task contained in TDstruct
	 * @throws DebugSessionException 
	 */
	public static String getTaskIDName(IExpressionResult tdStruct) throws DebugSessionException{
		
		final Map<String,IExpressionResult> elements = tdStruct.getStructureMembers();
		long taskID = elements.get("TASK_ID").readAsNumber();
		final IExpressionResult taskTemplate = elements.get("TASK_TEMPLATE_PTR").dereferencePointer();
		final String name = taskTemplate.getStructureMembers().get("TASK_NAME").readAsNullTerminatedString();

		return HexNumberHelper.longToHexString(taskID) + ":" + name;
	}


	public int getSize(){
		// Narrowed to int; the count is the SIZE read when this helper was built.
		return (int) iterator.size();
	}
	
	@Override
	public Iterator<IExpressionResult> iterator() {
		// Each call returns the same single-pass iterator, so only the first loop over this helper
		// sees the tasks.
		return iterator;
	}
}
