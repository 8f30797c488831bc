package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxQueueStructIterator;
import com.belbelio.debug.os.mqx.memberProcessors.IStructColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.MQXStringColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.MQXTaskListColumnProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads and displays just the known task queues
 */
public class MqxTaskQueueTable extends MqxGenericTable {
    private static final String TASKQUEUE_NAME = "TASKQUEUE_NAME";
    private static final String TASKQUEUE_TYPE = "TASKQUEUE_TYPE";
    private static final String TASKQUEUE_WAITING ="TASKQUEUE_WAITING";

    public static final String ID = "task_queues";

    /**
     * Keyed by field ID. Only the type and waiting columns use processors; the name column is
     * built separately.
     */
    private final Map<String, IStructColumnProcessor> processorMap = new HashMap<>();

    public MqxTaskQueueTable() {
        super(
            ID,
            "Task Queues",
            "Displays information about task queues",
            "Displays information about task queues",
            createField(TASKQUEUE_NAME, "Name", "The task queue name", IDataModelField.DataType.TEXT),
            createField(TASKQUEUE_TYPE, "Type", "Type of task queue", IDataModelField.DataType.TEXT),
            createField(TASKQUEUE_WAITING, "Waiting Tasks", "List of tasks waiting on the task queue", IDataModelField.DataType.TEXT)
        );

        // The POLICY member fills the type column, and the TD_QUEUE member fills the list of
        // waiting tasks.
        processorMap.put(TASKQUEUE_TYPE, new MQXStringColumnProcessor("POLICY"));
        processorMap.put(TASKQUEUE_WAITING, new MQXTaskListColumnProcessor("TD_QUEUE"));
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
        // Always installed
        return true;
    }

    @Override
    public Data getData(IDebugSession debugSession) throws DebugSessionException {
        List<IDataModelRecord> records = new ArrayList<>();
        List<DataProblem> problems = new ArrayList<>();

        // Used only when the target has no TASK_QUEUE_VALID symbol. Otherwise the target's own
        // value is used.
        long taskQValid = 0x74736b71; // Default value when the symbol is not available
        if (debugSession.symbolExists("TASK_QUEUE_VALID")) {
            taskQValid = debugSession.evaluateExpression("TASK_QUEUE_VALID").readAsNumber();
        }

        // Loop round the list of known taskqueues in the kernel. The task queues always come
        // first, so nothing needs to be parsed after this list, and we can quit the loop at the
        // first invalid task queue.
        IExpressionResult queuePointer = debugSession.evaluateExpression("_mqx_kernel_data->KERNEL_TASK_QUEUES");
        // The walk starts at the kernel's task queue list head.
        MqxQueueStructIterator  iterator = new MqxQueueStructIterator(debugSession, queuePointer, "task_queue_struct");
        for (IExpressionResult element : iterator) {

            // Check that the task queue is part of the kernel task queue list i.e. should be identifiable as valid
            if (element.getStructureMembers().get("VALID").readAsNumber() != taskQValid) {
               problems.add(new DataProblem(getTitle(), "Invalid task queue detected: " + element.getLocationAddress(), DataProblem.Severity.ERROR));
                break;
            }

            // Create the data record
            records.add(getRecordFromTaskQueueStruct(element, debugSession));
        }

        return new Data(records, problems);
    }

    private IDataModelRecord getRecordFromTaskQueueStruct(IExpressionResult structure, IDebugSession debugger) throws DebugSessionException {

        // The address is cast to task_queue_struct* so it can be resolved to a symbol name. The
        // name is not read from a member.
        IExpressionResult result = debugger.evaluateExpression("(task_queue_struct*)" + structure.getLocationAddress());
        String taskQueueName = result.resolveAddressAsString();

        return createRecord(
            createTextCell(taskQueueName),
            processorMap.get(TASKQUEUE_TYPE).getCellData(structure, debugger),
            processorMap.get(TASKQUEUE_WAITING).getCellData(structure, debugger)
        );
    }
}
