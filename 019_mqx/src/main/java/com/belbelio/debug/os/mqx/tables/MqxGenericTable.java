/*
 * Base class for the MQX tables that adds an installed-component check and a problem-aware data
 * fetch to DataModelTable. Subclasses implement isComponentInstalled and getData, and getRecords
 * ties the two together for the data model. Two protected helpers read a kernel data member and
 * render a task queue as text.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.DataModelTable;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxOsProvider;
import com.belbelio.debug.os.mqx.MqxQueueStructIterator;
import com.belbelio.debug.os.mqx.MqxTaskHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MqxGenericTable extends DataModelTable {
	
	protected MqxOsProvider mqxProvider;
	protected long validCheckCode = 0;

	public MqxGenericTable(String id, String title, String description, String help, IDataModelField ... fields) {
		super(id, title, description, help, fields);
	}

	public abstract boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException;

	public abstract Data getData(IDebugSession debugSession) throws DebugSessionException;

	@Override
	public List<IDataModelRecord> getRecords(IDebugSession debugSession) throws DebugSessionException {
		// An uninstalled component throws with the table title. Otherwise the first ERROR problem
		// is thrown with its message, and problems of other severities are ignored so the records
		// are returned.
		if (isComponentInstalled(debugSession)) {
			final Data data = getData(debugSession);
			for (final DataProblem problem : data.getProblems()) {
				if (problem.getSeverity() == DataProblem.Severity.ERROR) {
					throw new DebugSessionException(problem.getMessage());	
				}
			}
			return data.getRecords();
		} else {
			throw new DebugSessionException(this.getTitle() + " component not installed");
		}
	}
	
	/**
	 * Dereferences _mqx_kernel_data and returns the named member. A member absent from the
	 * structure throws DebugSessionException with failMessage rather than returning null.
	 */
	protected IExpressionResult getRootKernelDataMember(IDebugSession debugger, String failMessage, String kernelDataMember) throws DebugSessionException{
		IExpressionResult kernelData = debugger.evaluateExpression("_mqx_kernel_data");
		Map<String, IExpressionResult> members = kernelData.dereferencePointer().getStructureMembers();
		IExpressionResult poolData = members.get(kernelDataMember);
		
		if (poolData == null)
			throw new DebugSessionException(failMessage);
		
		return poolData;
	}

	/**
	 * Joins the names of the tasks in a queue with a comma and a space. offset is passed negated
	 * to MqxQueueStructIterator, which yields each element typed as TD_STRUCT, and an empty queue
	 * gives an empty string.
	 */
	protected IDataModelCellData createTaskList(IDebugSession debugSession, IExpressionResult queue, long offset) throws DebugSessionException {
		Iterator<IExpressionResult> iterator = new MqxQueueStructIterator(debugSession, queue, "TD_STRUCT", -offset);
		StringBuilder buffer = new StringBuilder();
		String separator = "";

		while (iterator.hasNext()) {
			buffer.append(separator);
			IExpressionResult res = iterator.next();
			buffer.append(MqxTaskHelper.getTaskIDName(res));
			separator = ", ";
		}

		return createTextCell(buffer.toString());
	}
}
