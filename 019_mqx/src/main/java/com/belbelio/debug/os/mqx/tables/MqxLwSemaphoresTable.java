/*
 * Builds the lightweight semaphore table by walking the kernel's LWSEM queue in target memory,
 * producing one record per semaphore. getData reads the queue SIZE, casts the queue's NEXT address
 * to an lwsem_struct pointer and follows each struct's NEXT member, checking every struct's VALID
 * against the expected marker before building its record. getRecord fills the remaining columns
 * through structProcessors, a map built once in the constructor, so the value, waiting count and
 * waiting-task list each come from a processor applied to the same semaphore struct.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.datamodel.NumberCellData;
import com.belbelio.debug.extension.datamodel.TextCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxQueueStructIterator;
import com.belbelio.debug.os.mqx.MqxTaskHelper;
import com.belbelio.debug.os.mqx.memberProcessors.IStructColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.IntegralColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.StructColumnProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MqxLwSemaphoresTable extends MqxGenericTable
{
	private static final String LW_SEM_NAME = "LW_SEM_NAME";
	private static final String LW_SEM_VALUE = "LW_SEM_VALUE";
	private static final String LW_SEM_WAITING_COUNT = "LW_SEM_WAITING_COUNT";
	private static final String LW_SEM_WAITING_TASKS = "LW_SEM_WAITING_TASKS";

	
	public static final String ID = "lw_semaphores";
		
	/**
	 * Keyed by field id; getRecord looks up every field here and skips ids with no entry, which is
	 * why the name column, supplied separately, has none.
	 */
	private final Map<String, IStructColumnProcessor> structProcessors = new HashMap<String, IStructColumnProcessor>();
	
	/**
	 * Evaluated on each getData call to reach the queue head whose SIZE and NEXT members start the
	 * walk.
	 */
	private static final String tableReference = "(_mqx_kernel_data->LWSEM)";
	

	public MqxLwSemaphoresTable() {
		super(ID, 
			  "Lightweight Semaphores",
			  "Displays information about lightweight semaphores",
			  "Displays information about lightweight semaphores",
			  createField(LW_SEM_NAME, "Name", "The lightweight semaphore name", IDataModelField.DataType.TEXT),
			  createField(LW_SEM_VALUE, "Value", "Current value", IDataModelField.DataType.NUMBER_DEC),
			  createField(LW_SEM_WAITING_COUNT, "Waiting Count", "Number of tasks waiting for the lightweight semaphore", IDataModelField.DataType.NUMBER_DEC),
			  createField(LW_SEM_WAITING_TASKS, "Waiting Tasks", "List of tasks waiting for the lightweight semaphore", IDataModelField.DataType.TEXT)
			  );
		
		// The Value column reads the struct's VALUE member as an integer.
		structProcessors.put(LW_SEM_VALUE, new IntegralColumnProcessor("VALUE")); //$NON-NLS-1$
		// The waiting count is the SIZE of the TD_QUEUE member of the semaphore struct passed in,
		// so an empty wait queue shows 0.
		structProcessors.put(LW_SEM_WAITING_COUNT, new StructColumnProcessor("WAITING_TASKS") { //$NON-NLS-1$
            @Override
            public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
                    throws DebugSessionException
            {
                // Get the queue member of the struct 
                IExpressionResult queue = struct.getStructureMembers().get("TD_QUEUE"); //$NON-NLS-1$

                //get the value of the size member
                return new NumberCellData( queue.getStructureMembers().get("SIZE").readAsNumber()); //$NON-NLS-1$

            }
		});
		// Lists the names of tasks on the same TD_QUEUE, joined with commas in queue order; an
		// empty queue yields an empty string.
		structProcessors.put(LW_SEM_WAITING_TASKS, new StructColumnProcessor("WAITING_TASKS") { //$NON-NLS-1$
            @Override
            public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession session)
                    throws DebugSessionException
            {
                StringBuilder b = new StringBuilder();
                // Get the queue member of the struct 
                IExpressionResult queue = struct.getStructureMembers().get("TD_QUEUE"); //$NON-NLS-1$
        
                // Offset of AUX_QUEUE within TD_STRUCT, taken from a null task descriptor pointer
                IExpressionResult carpet = session.evaluateExpression("(TD_STRUCT_PTR) 0x0");
                IExpressionResult auxQueue = carpet.dereferencePointer().getStructureMembers().get("AUX_QUEUE");
        
                // Negating the member's address turns it into a backward offset: with AUX_QUEUE
                // 0x10 bytes into TD_STRUCT the address read is 0x10 and the iterator receives
                // -16, the same convention the memory pool table uses for its LINK member.
                long offset = 0 - auxQueue.getLocationAddress().getLinearAddress();
        
                MqxQueueStructIterator iterator = new MqxQueueStructIterator(session, queue, "TD_STRUCT", offset);  //$NON-NLS-1$
                // Starts empty and becomes a comma after the first name, so two tasks give "A,B"
                // with no leading or trailing separator.
                String separator = ""; //$NON-NLS-1$
                while (iterator.hasNext())
                {
                    IExpressionResult taskDescriptor = iterator.next();
                    //get name of task
                    String name = MqxTaskHelper.getTaskName(taskDescriptor);
                    b.append(separator);
                    b.append(name);
                    separator = ","; //$NON-NLS-1$
                }
                return new TextCellData(b.toString());
            }
        });
	}


	/**
	 * Lightweight semaphores are always reported as installed.
	 */
	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException
	{
		return true;
	}

	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException
	{
		List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
		List<DataProblem> problems = new ArrayList<DataProblem>();

        // Expected VALID marker when the target has no LWSEM_VALID symbol; the symbol's value
        // replaces it when present.
        long lwSemQValid = 0x6c77736d;       // Fall back to hard coded value

        // Use a symbol in the target to get the value of valid
        if (debugger.symbolExists("LWSEM_VALID"))
        {
            lwSemQValid = debugger.evaluateExpression("LWSEM_VALID").readAsNumber();
        }

        IExpressionResult queueStruct = debugger.evaluateExpression( tableReference );

        Map<String, IExpressionResult> queueMembers = queueStruct.getStructureMembers();
        // SIZE alone bounds the walk: zero gives an empty table, and a damaged list is caught only
        // by the VALID check inside the loop.
        long size = queueMembers.get("SIZE").readAsNumber(); //$NON-NLS-1$

        // Point at the first semaphore structure in the list
        IExpressionResult lwSemStructPointer = debugger.evaluateExpression("(lwsem_struct*)" + queueMembers.get("NEXT").readAsAddress()); //$NON-NLS-1$ //$NON-NLS-2$

        for (int i = 0; i < size; i++)
        {
            // Read the struct and get a list of its members
            IExpressionResult lwSemStruct = lwSemStructPointer.dereferencePointer();
            Map<String, IExpressionResult> members = lwSemStruct.getStructureMembers();

            long semStructValid = members.get("VALID").readAsNumber(); //$NON-NLS-1$

            // Check the struct is valid, return an error if not
            if (lwSemQValid != semStructValid)
            {
                // Stops at the first struct with a wrong marker, returning the records already
                // collected plus this one ERROR problem, so no NEXT pointer from an unvalidated
                // struct is followed.
                problems.add(new DataProblem(getTitle(),
                                "Invalid semaphore detected: " + lwSemStruct.getLocationAddress(), //$NON-NLS-1$
                                DataProblem.Severity.ERROR));
                break;
            }

            // The struct's target address serves as the Name cell, since no name member is read.
            String name = lwSemStruct.getLocationAddress().toString();

            // Add a new record for this semaphore
            records.add(getRecord(name, lwSemStruct, debugger));

            // Access the next member of the structure
            lwSemStructPointer = members.get("NEXT"); //$NON-NLS-1$
        }

		return new Data(records, problems);
	}

	/**
	 * Builds one record: the name cell first, then one cell per field that has a processor, in the
	 * order getFields returns them.
	 */
	private IDataModelRecord getRecord(String name, IExpressionResult semStruct, IDebugSession debugger)
															  throws DebugSessionException
	{
		List<IDataModelCellData> data = new ArrayList<IDataModelCellData>();
		data.add(new TextCellData(name));
		for (IDataModelField field : getFields())
		{
			IStructColumnProcessor processor = this.structProcessors.get(field.getId());
			if (processor != null)
			{
				data.add(processor.getCellData(semStruct, debugger));
			}
		}

		return createRecord(data.toArray(new IDataModelCellData[data.size()]));
	}

}
