/*
 * Lists MQX event groups with their mask and waiting tasks. getData reads the event component
 * pointer from the kernel component array and checks its VALID marker. It then walks the
 * component's name table, checking each name block and each event reached through it, and every
 * named event becomes one row. A failed check records an ERROR problem and returns at once with
 * the rows built so far, which the inherited getRecords turns into an exception and the errors
 * table lists. createTaskListCell renders an event's waiting queue as a comma-separated task list.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxTaskHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MqxEventsDataTable extends MqxGenericTable {

	public static final String ID = "events";

	public MqxEventsDataTable() {
		super(ID, "Events", "Displays information about event groups", "Displays information about event groups",
				createField("EVENT_ID", "Event Group", Messages.getString("EventData.ID"), IDataModelField.DataType.ADDRESS),
				createField("EVENT_NAME", "Name", Messages.getString("EventData.Name"), IDataModelField.DataType.TEXT),
				createField("EVENT_BITMASK", "Mask", Messages.getString("EventData.BitMask"), IDataModelField.DataType.NUMBER_HEX),
				createField("EVENT_WAIT_STATUS", "Waiting", Messages.getString("EventData.Wait"), IDataModelField.DataType.NUMBER_DEC),
				createField("EVENT_WAIT_TASKS", "Waiting Tasks", Messages.getString("EventData.WaitTasks"), IDataModelField.DataType.TEXT));
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		// Installed means the EVENT_COMPONENT_STRUCT_PTR type symbol is known to the session.
		return debugSession.symbolExists("EVENT_COMPONENT_STRUCT_PTR");
	}

	@Override
	public Data getData(IDebugSession debugSession) throws DebugSessionException {
		final List<IDataModelRecord> records = new ArrayList<>();
		final List<DataProblem> problems = new ArrayList<>();

        // fallback used when the EVENT_VALID symbol is absent
        long eventValid = 0x65766E74L;
        if (debugSession.symbolExists("EVENT_VALID"))
        	eventValid = debugSession.evaluateExpression("EVENT_VALID").readAsNumber();

        // fallback used when the NAME_VALID symbol is absent
        long nameValid = 0x6E616D65L;
        if (debugSession.symbolExists("NAME_VALID"))
        	nameValid = debugSession.evaluateExpression("NAME_VALID").readAsNumber();

		final IExpressionResult eventComponentPtr = debugSession.evaluateExpression("(EVENT_COMPONENT_STRUCT_PTR)_mqx_kernel_data->KERNEL_COMPONENTS[2]");
		// A zero pointer skips everything and returns an empty table with no problems.
		if (eventComponentPtr.readAsNumber() != 0) {
			final Map<String, IExpressionResult> members = eventComponentPtr.dereferencePointer().getStructureMembers();
			// VALID is compared with eventValid, which holds the symbol's value or the fallback
			// above. Any other value stops the walk.
			final long valid = members.get("VALID").readAsNumber();
	        if ( valid != eventValid){
	        	problems.add(new DataProblem(getTitle(), 
	        			"Invalid event component detected: " + eventComponentPtr.resolveAddressAsString(), 
	        			DataProblem.Severity.ERROR));
	        	return new Data(records, problems);
	        }

			final IExpressionResult nameTablePtr = members.get("NAME_TABLE_HANDLE");
			// The name table handle is typed as NAME_COMPONENT_STRUCT_PTR. NameBlockIterator
			// yields its blocks, and NameIterator yields the entries of one block.
			final NameBlockIterator iterator = new NameBlockIterator(nameTablePtr.dereferencePointer("NAME_COMPONENT_STRUCT_PTR"));
			while (iterator.hasNext()) {
				final IExpressionResult names = iterator.next();
				
		        // Each name block carries its own VALID marker, which is compared with nameValid.
		        final long contextValid = names.getStructureMembers().get("VALID").readAsNumber();
		        if ( contextValid != nameValid){
		        	problems.add(new DataProblem(getTitle(), 
		        			"Invalid event name table detected: " + names.getLocationAddress(), 
		        			DataProblem.Severity.ERROR));
		        	return new Data(records, problems);
		        }

				final NameIterator nameIterator = new NameIterator(debugSession, names);
				while (nameIterator.hasNext()) {
					final Map<String, IExpressionResult> nameStruct = nameIterator.next().getStructureMembers();
		
					// NUMBER holds the event's address. It is shown as the row's address and
					// dereferenced as EVENT_STRUCT_PTR for the rest of the row.
					final IExpressionResult eventPtr = nameStruct.get("NUMBER");
					final IDataModelCellData address = createAddressCell(eventPtr.readAsAddress());
					final IDataModelCellData name = createTextCell(nameStruct.get("NAME").readAsNullTerminatedString());
					final Map<String, IExpressionResult> eventStruct = eventPtr.dereferencePointer("EVENT_STRUCT_PTR").getStructureMembers();
			        final long eventContextValid = eventStruct.get("VALID").readAsNumber();
			        // An event is checked against the same eventValid marker as the component.
			        if ( eventContextValid != eventValid){
			        	problems.add(new DataProblem(getTitle(), 
			        			"Invalid event detected: " + eventPtr.resolveAddressAsString(), 
			        			DataProblem.Severity.ERROR));
			        	return new Data(records, problems);
			        }

					final IDataModelCellData mask = createNumberCell(eventStruct.get("EVENT").readAsNumber());
					final Map<String, IExpressionResult> queueStruct = eventStruct.get("WAITING_TASKS").getStructureMembers();
					// The waiting queue's SIZE is shown as the count and also bounds the walk in
					// createTaskListCell, which starts from the queue's NEXT member.
					final long waitSize = queueStruct.get("SIZE").readAsNumber();
					final IDataModelCellData noWaiters = createNumberCell(waitSize);
					final IDataModelCellData waiters = createTaskListCell(queueStruct.get("NEXT"), waitSize);
					records.add(createRecord(new IDataModelCellData[] { address, name, mask, noWaiters, waiters }));
				}
			}
		}

		return new Data(records, problems);
	}

	/**
	 * Follows size links from first, typing each as EVENT_CONNECTION_STRUCT_PTR and naming the
	 * task its TD_PTR points to. The walk is bounded by size, not by a list terminator. With size
	 * 2 and tasks A and B the cell reads A, B, and size 0 gives an empty string.
	 */
	private IDataModelCellData createTaskListCell(IExpressionResult first, long size) throws DebugSessionException {
		final StringBuilder buffer = new StringBuilder();
		String separator = "";
		IExpressionResult next = first;
		for (int i = 0; i < size; ++i) {
			final IExpressionResult waiter = next.dereferencePointer("EVENT_CONNECTION_STRUCT_PTR");
			buffer.append(separator);
			final IExpressionResult res = waiter.getStructureMembers().get("TD_PTR").dereferencePointer();
			buffer.append(MqxTaskHelper.getTaskIDName(res));
			// The separator is empty only before the first name, so no leading comma appears.
			separator = ", ";
			next = waiter.getStructureMembers().get("NEXT");
		}
		return createTextCell(buffer.toString());
	}
}
