/*
 * Builds the Semaphores table by walking the kernel's semaphore component in the debugged target.
 * getData starts from the component pointer in KERNEL_COMPONENTS[1], goes to its name table, and
 * follows each named entry to its semaphore struct. Each row is the entry's name followed by cells
 * from the column processors in structProcessors, which are looked up by field ID. Validity
 * markers, read from target symbols or taken from built-in defaults, are compared with the VALID
 * member at the component, name-table and semaphore levels. isComponentInstalled decides whether
 * the table is offered at all.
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
import com.belbelio.debug.os.mqx.memberProcessors.BitFieldColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.IStructColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.IntegralColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.StructColumnProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MqxSemaphoresTable extends MqxGenericTable {
	private static final String SEM_NAME = "SEM_NAME";
	private static final String SEM_POLICY = "SEM_POLICY";
	private static final String SEM_COUNT = "SEM_COUNT";
	private static final String SEM_MAX_COUNT = "SEM_MAX_COUNT";
	private static final String SEM_OWNING = "SEM_OWNING";
	private static final String SEM_WAITING = "SEM_WAITING";
	private static final String SEM_DESTROY = "SEM_DESTROY";
	public static final String ID = "semaphores";

	/**
	 * Evaluates to a pointer. When it reads as zero there is no semaphore component, and getData
	 * returns an empty table with no problems.
	 */
	private static final String tableReference = "_mqx_kernel_data->KERNEL_COMPONENTS[1]";

	/**
	 * Keyed by field ID. getRecord looks each field up here, so a field with no entry, such as
	 * SEM_NAME, gets no cell from this map. The name cell is added separately.
	 */
	private final Map<String, IStructColumnProcessor> structProcessors = new HashMap<String, IStructColumnProcessor>();

	public MqxSemaphoresTable(){
		super(ID,
				"Semaphores",
				"Displays information about semaphores",
				"Displays information about semaphores",
				createField(SEM_NAME, "Name", "The semaphore name", IDataModelField.DataType.TEXT),
				createField(SEM_POLICY, "Policy", "Waiting policy of the semaphore", IDataModelField.DataType.TEXT),
				createField(SEM_COUNT, "Count", "Current count", IDataModelField.DataType.NUMBER_DEC),
				createField(SEM_MAX_COUNT, "Max", "Max count", IDataModelField.DataType.NUMBER_DEC),
				createField(SEM_OWNING, "Owning", "Number of tasks owning the semaphore", IDataModelField.DataType.NUMBER_DEC),
				createField(SEM_WAITING, "Waiting Tasks", "List of tasks waiting for the semaphore", IDataModelField.DataType.TEXT),
				createField(SEM_DESTROY, "Destroy", "", IDataModelField.DataType.TEXT)
				);

		// Count and max count are plain numbers taken from the COUNT and MAX_COUNT members of the
		// semaphore struct.
		structProcessors.put(SEM_COUNT, new IntegralColumnProcessor("COUNT"));
		structProcessors.put(SEM_MAX_COUNT, new IntegralColumnProcessor("MAX_COUNT"));

		structProcessors.put(SEM_OWNING, new StructColumnProcessor("OWNING_TASKS") {
			@Override
			public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
					throws DebugSessionException {
				// Only the SIZE member of the OWNING_TASKS queue is shown, so the column is a
				// count of owners, not their names.
				IExpressionResult queueStruct = struct.getStructureMembers().get("OWNING_TASKS");
				Map<String,IExpressionResult> members = queueStruct.getStructureMembers();
				long owningCount = members.get("SIZE").readAsNumber();

				return new NumberCellData(owningCount);
			}
		});

		structProcessors.put(SEM_WAITING, new StructColumnProcessor("WAITING_TASKS") {
			@Override
			public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
					throws DebugSessionException {
				StringBuilder b = new StringBuilder();
				IExpressionResult start = struct.getStructureMembers().get("WAITING_TASKS");
				// Walks the WAITING_TASKS queue, reading each element as a sem_connection_struct
				// whose TD_PTR leads to the waiting task's descriptor.
				MqxQueueStructIterator iterator = new MqxQueueStructIterator(debugger, start, "sem_connection_struct");

				// The separator starts empty so the first name has no leading comma. For example,
				// waiters A then B give "A,B", and an empty queue gives an empty cell.
				String separator = "";
				while (iterator.hasNext()) {
					IExpressionResult semConnectionStruct = iterator.next();
					IExpressionResult tdPtr = semConnectionStruct.getStructureMembers().get("TD_PTR");
					String name = MqxTaskHelper.getTaskName(tdPtr.dereferencePointer());
					b.append(separator);
					b.append(name);
					separator = ",";
				}
				return new TextCellData(b.toString());
			}
		});

		structProcessors.put(SEM_DESTROY, new StructColumnProcessor("DELAYED_DESTROY") {
			@Override
			public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
					throws DebugSessionException {

				IExpressionResult destry =  struct.getStructureMembers().get("DELAYED_DESTROY");
				// Any nonzero DELAYED_DESTROY value shows as TRUE. Only zero shows as FALSE.
				if(destry.readAsNumber() == 0){
					return new TextCellData("FALSE");
				} else {
					return new TextCellData("TRUE");
				}
			}
		});

		structProcessors.put(SEM_POLICY, new BitFieldColumnProcessor("POLICY"));
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		// The table is offered only when the session knows the SEM_STRUCT_PTR symbol.
		return debugSession.symbolExists("SEM_STRUCT_PTR");
	}

	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException {
		List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
		List<DataProblem> problems = new ArrayList<DataProblem>();

		// Default validity markers, used when the target does not provide the symbols
		long nameValid = 1851878757L;
		// A target that defines NAME_VALID (and, below, SEM_VALID) overrides the default marker
		// with its own value.
		if(debugger.symbolExists("NAME_VALID")){
			nameValid = debugger.evaluateExpression("NAME_VALID").readAsNumber();
		}

		long semValid = 1936026912L;
		if(debugger.symbolExists("SEM_VALID")){
			semValid = debugger.evaluateExpression("SEM_VALID").readAsNumber();
		}

		IExpressionResult queuePointer = debugger.evaluateExpression(tableReference);
		if(queuePointer.readAsNumber() != 0){

			IExpressionResult sem_component_struct = queuePointer.dereferencePointer("SEM_COMPONENT_STRUCT_PTR");
			Map<String,IExpressionResult> members = sem_component_struct.getStructureMembers();

			long semStructValid = members.get("VALID").readAsNumber();
			// A component marker mismatch stops before any rows are read. The result is an empty
			// table plus one error.
			if(semValid != semStructValid){
				problems.add(new DataProblem(getTitle(), "Invalid semaphore component detected: " + sem_component_struct.getLocationAddress(), DataProblem.Severity.ERROR));
				return new Data(records, problems);
			}

			IExpressionResult nameTablePtr = members.get("NAME_TABLE_HANDLE");

			// The name table handle is dereferenced as NAME_COMPONENT_STRUCT_PTR.
			// NameBlockIterator then yields name blocks, and each block's VALID is checked before
			// its entries are read.
			NameBlockIterator iterator = new NameBlockIterator(nameTablePtr.dereferencePointer("NAME_COMPONENT_STRUCT_PTR"));

			while (iterator.hasNext()){
				IExpressionResult names = iterator.next();
				long nameStructValid 	 = names.getStructureMembers().get("VALID").readAsNumber();

				// Returns the rows already collected from earlier blocks together with the error.
				// Later blocks are not read.
				if(nameValid != nameStructValid){
					problems.add(new DataProblem(getTitle(), "Invalid semaphore name table detected: " + names.getLocationAddress(), DataProblem.Severity.ERROR));
					return new Data(records, problems);
				}

				NameIterator nameIterator = new NameIterator(debugger, names);

				while(nameIterator.hasNext()){
					IExpressionResult nextEntry = nameIterator.next();
					Map<String,IExpressionResult> nameStruct = nextEntry.getStructureMembers();
					// The NUMBER member of a name entry holds the semaphore's address, which is
					// dereferenced below as SEM_STRUCT_PTR.
					IExpressionResult semPtr = nameStruct.get("NUMBER");

					String name = nameStruct.get("NAME").readAsNullTerminatedString();

					IExpressionResult semStruct = semPtr.dereferencePointer("SEM_STRUCT_PTR");
					Map<String,IExpressionResult> semStructMembers = semStruct.getStructureMembers();
					long semaphoreStructValid = semStructMembers.get("VALID").readAsNumber();

					// Unlike the component and name-table checks, a mismatch here only adds a
					// problem. The semaphore still gets its row, and the walk goes on.
					if(semValid != semaphoreStructValid){
						problems.add(new DataProblem(getTitle(), "Invalid semaphore detected: " + semStruct.getLocationAddress(), DataProblem.Severity.ERROR));

					}

					records.add(getRecord(name , semStruct, debugger));
				}
			}
		}

		return new Data(records, problems) ;
	}

	/**
	 * The name cell comes first, then one cell per field that has a processor, in field order.
	 * Because SEM_NAME is the first field and has no processor, the cells line up with the
	 * columns. Exceptions from a processor propagate out of getData.
	 */
	private IDataModelRecord getRecord(String name, IExpressionResult semStruct, IDebugSession debugger) throws DebugSessionException {

		List<IDataModelCellData> data =  new ArrayList<IDataModelCellData>();
		data.add( new TextCellData(name));

		for(IDataModelField field : getFields()){
			IStructColumnProcessor processor = structProcessors.get(field.getId());
			if(processor != null){
				data.add(processor.getCellData(semStruct, debugger));
			}
		}
		return createRecord(data.toArray(new IDataModelCellData[data.size()]));
	}
}
