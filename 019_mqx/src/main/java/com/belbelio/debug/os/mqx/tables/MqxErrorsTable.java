/*
 * Collects the problems reported by a fixed set of fourteen MQX tables into one table of
 * component, message and severity rows. getData creates fresh instances of those tables on each
 * call and skips any whose component is not installed. It calls their getData directly rather than
 * getRecords, so problems of ERROR severity become rows instead of exceptions.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MqxErrorsTable extends MqxGenericTable {

	public MqxErrorsTable() {
		super("errors", "Check for Errors", "Displays errors and warnings from MQX components",
				"Displays errors and warnings from MQX components",
				createField("ERRORS_TABLE", "Component", "", IDataModelField.DataType.TEXT),
				createField("ERRORS_MESSAGE", "Message", "", IDataModelField.DataType.TEXT),
				createField("ERRORS_SEVERITY", "Severity", "", IDataModelField.DataType.TEXT));
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		// Always reported as installed, so the inherited getRecords never rejects this table as
		// missing.
		return true;
	}

	@Override
	public Data getData(IDebugSession debugSession) throws DebugSessionException {
		final List<IDataModelRecord> records = new ArrayList<>();

		for (MqxGenericTable table : new MqxGenericTable[] { new MqxEventsDataTable(), new MqxLwEventsTable(),
				new MqxLwMemoryBlockTable(), new MqxLwMemoryPoolTable(), new MqxLwMessageQueueTable(),
				new MqxLwSemaphoresTable(), new MqxMemoryBlockTable(), new MqxMemoryPoolTable(),
				new MqxMessageQueuesTable(), new MqxMutexTable(), new MqxSemaphoresTable(), new MqxStackUsageTable(),
				new MqxTaskQueueTable(), new MqxTaskTable() }) {
			// A DebugSessionException thrown by any listed table's check or getData is not caught
			// and ends the whole collection.
			if (table.isComponentInstalled(debugSession)) {
				final List<DataProblem> problems = table.getData(debugSession).getProblems();
				for (final DataProblem problem : problems) {
					final IDataModelCellData[] cellData = { createTextCell(problem.getTable()),
							createTextCell(problem.getMessage()), createTextCell(problem.getSeverity().toString()) };
					records.add(createRecord(cellData));
				}
			}
		}
		// An empty problem list keeps the inherited getRecords from throwing for this table.
		return new Data(records, Collections.<DataProblem> emptyList());
	}
}
