package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxTaskHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The MessageQueueTable will consist of various pieces of information that were being stored by the various message
 * queue structures located in the message structure component.
 * 
 */
public class MqxMessageQueuesTable extends MqxGenericTable
{
	public static final String ID = "message_queues"; //$NON-NLS-1$

	private static final String tableReference = "_mqx_kernel_data->KERNEL_COMPONENTS[7]"; //$NON-NLS-1$
	private static final int SYSTEM_QUEUE_TYPE = 2;

	// The size of the msgq_struct structure is needed in multiple places. We calculate its value only when needed
	// and save it here
	private long msgq_struct_size = 0;

	public MqxMessageQueuesTable()
	{
		super(ID,
			  "Message Queues",
			  "Displays information about message queues",
			  "Displays information about message queues",
			  createField("MSGQUE_NUM","Queue Num", "The queue number of this message queue", IDataModelField.DataType.NUMBER_DEC), //$NON-NLS-1$
			  createField("MSGQUE_ENTRIES","Entries", "The current number of messages on the queue.", IDataModelField.DataType.NUMBER_DEC), //$NON-NLS-1$
			  createField("MSGQUE_MAXENTRIES","Max Entries", "The maximum number of messages that can be placed on this queue.", IDataModelField.DataType.NUMBER_DEC), //$NON-NLS-1$
			  createField("MSGQUE_OWNER","Owner", "Owner task (task which OPENED) the queue.", IDataModelField.DataType.TEXT), //$NON-NLS-1$
			  createField("MSGQUE_NOTIFICATION","Notification", "A function can be called asynchronously when a message is put onto the message queue. This is called the notification function.", IDataModelField.DataType.TEXT) //$NON-NLS-1$
		);
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException
	{
		return debugSession.symbolExists("MSG_COMPONENT_STRUCT_PTR"); //$NON-NLS-1$
	}

	@Override
	public Data getData(IDebugSession debugSession) throws DebugSessionException
	{
		List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
		List<DataProblem> problems = new ArrayList<DataProblem>();

		// Used only when the target has no MESSAGE_VALID symbol.
		long msgQValid = 0x6d657373;       // Fall back to hard coded value

        // Use a symbol in the target if it exists
        if (debugSession.symbolExists("MESSAGE_VALID"))//$NON-NLS-1$
        {
            msgQValid = debugSession.evaluateExpression("MESSAGE_VALID").readAsNumber();//$NON-NLS-1$
        }

		//first get the msg component structure
		IExpressionResult queuePointer = debugSession.evaluateExpression(tableReference);

		// A null component pointer gives an empty table with no problem reported.
		if (queuePointer.readAsNumber() == 0)
		{
			return new Data(records, problems);
		}

        //Next retrieve the msg_component_struct
        IExpressionResult msg_component_struct = queuePointer.dereferencePointer("msg_component_struct*");//$NON-NLS-1$
        Map<String, IExpressionResult> msg_component_struct_members = msg_component_struct.getStructureMembers();


        long notLWTDValid = msg_component_struct_members.get("VALID").readAsNumber(); //$NON-NLS-1$
        if (notLWTDValid != msgQValid)
        {
            problems.add(new DataProblem(getTitle(),
                    "Invalid message queue component detected: " + msg_component_struct.getLocationAddress(), DataProblem.Severity.ERROR));
            return new Data(records, problems);
        }

        //Retrieve the number of MSGQS
        long size = msg_component_struct_members.get("MAX_MSGQS").readAsNumber(); //$NON-NLS-1$

        //Retrieve the address of the first MSGQS
        IExpressionResult nextElementPointer = msg_component_struct_members.get("MSGQS_PTR");//$NON-NLS-1$
        IExpressionResult currentElement = nextElementPointer.dereferencePointer("msgq_struct*");//$NON-NLS-1$

        // MAX_MSGQS is the number of slots in the array, so every slot is visited, including
        // unused ones.
        for (int i=0; i < size; i++)
		{
			// Add a new row for this MSG QUEUE STRUCT
			IDataModelRecord newElement = getRecordFromMessageQueueStruct(debugSession, currentElement);
			// Unused slots produce no row, so the row count can be less than MAX_MSGQS.
			if (newElement != null)  // Don't add anything if null is returned
				records.add(newElement);

			//calculate the address of the next element
			IAddress nextElementAddress = currentElement.getLocationAddress().addOffset(getMsgStructSize(debugSession));
			// Queue structs sit back to back, e.g. base 0x1000 with sizeof 0x30 gives the next one
			// at 0x1030.
			currentElement = debugSession.evaluateExpression("*(msgq_struct*)" + nextElementAddress); //$NON-NLS-1$
		}
		return new Data(records, problems);
	}

	/**
	 * Returns null for an unused slot, which is marked by a QUEUE value of zero.
	 */
	private IDataModelRecord getRecordFromMessageQueueStruct(IDebugSession debugSession, IExpressionResult structure)
			throws DebugSessionException
	{
		Map<String, IExpressionResult> struct_comps = structure.getStructureMembers();

		// The message queue number, zero indicates that this is no longer a valid message queue, so don't return anything.
		long queue_num = struct_comps.get("QUEUE").readAsNumber(); //$NON-NLS-1$
		if (queue_num == 0)
			return null;

		//Number of entries
		long entries = struct_comps.get("NO_OF_ENTRIES").readAsNumber(); //$NON-NLS-1$

		//Number of max entries
		long maxEntries =  struct_comps.get("MAX_ENTRIES").readAsNumber(); //$NON-NLS-1$

		//Queue type: system queue or not
		long type = struct_comps.get("TYPE").readAsNumber(); //$NON-NLS-1$

		String owner;
		// A system queue is labelled as such without reading TD_PTR.
		if (type == SYSTEM_QUEUE_TYPE)
		{
			owner = "System Queue";
		}
		else
		{
            // Queue owner
            owner = MqxTaskHelper.getTaskIDName(struct_comps.get("TD_PTR").dereferencePointer()); //$NON-NLS-1$
		}

		//notification information
		String notification =""; //$NON-NLS-1$
		IExpressionResult notifRef = struct_comps.get("NOTIFICATION_FUNCTION");//$NON-NLS-1$
		if (notifRef.readAsNumber() != 0)
		{
			// Shows the function's symbol followed by its parameter in parentheses; the parameter
			// appears in its string form.
			notification = notifRef.resolveAddressAsString() + "(" + struct_comps.get("NOTIFICATION_FUNCTION_PARAMETER") + ")";   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		return createRecord(new IDataModelCellData[] {
				createNumberCell(queue_num), // Queue No
				createNumberCell(entries), // entries
				createNumberCell(maxEntries), // maxentries
				createTextCell(owner), // Queue Owner
				createTextCell(notification) // Queue Notification
		});
	}

	/**
	 * Evaluates sizeof(msgq_struct) once and reuses it for every step of the walk.
	 */
	private long getMsgStructSize(IDebugSession debugSession) throws DebugSessionException
	{
		// Zero marks the size as not yet known, so a result of zero is evaluated again on each
		// call.
		if (msgq_struct_size == 0)
			msgq_struct_size = debugSession.evaluateExpression("sizeof(msgq_struct)").readAsNumber(); //$NON-NLS-1$
		return msgq_struct_size;
	}

}
