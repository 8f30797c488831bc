package com.belbelio.debug.os.mqx.memberProcessors;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxQueueStructIterator;
import com.belbelio.debug.os.mqx.MqxTaskHelper;

/**
 * A base class that can be used to process a member to extract information.
 * 
 */
public abstract class StructColumnProcessor implements IStructColumnProcessor {

	protected final String memberName; // member name to process

	public StructColumnProcessor(String memberName) {
		this.memberName = memberName;
	}

	/**
	 * Creates a string with all the task waiters separated by commas ','
	 */
	protected String getTaskWaiters(IDebugSession debugSession, IExpressionResult saQueue)
		throws DebugSessionException {

		// Built without an offset, so each NEXT must hold a TD_STRUCT start address. Names are
		// joined with "," and no space; an empty queue gives an empty string.
		MqxQueueStructIterator iterator = new MqxQueueStructIterator(debugSession, saQueue, "TD_STRUCT");
		StringBuffer buf = new StringBuffer();

		String separator = "";
		for (IExpressionResult currentTask : iterator) {
			buf.append(separator);
			buf.append(MqxTaskHelper.getTaskName(currentTask));
			separator = ",";
		}

		return buf.toString();
	}
}
