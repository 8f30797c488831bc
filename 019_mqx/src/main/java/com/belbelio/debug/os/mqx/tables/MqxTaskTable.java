/*
 * Produces one row per task with its ID, name, priority, decoded state, stack size, stack usage
 * and decoded error code, walking the task list through MqxTaskHelper. When the helper finds no
 * tasks, a single row for the kernel's SYSTEM_TD descriptor is shown instead, with only its task
 * ID filled. Each task with a non-zero error code also adds a warning to the problems returned
 * alongside the rows.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MappedValues;
import com.belbelio.debug.os.mqx.MqxTaskHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Loads the task table data
 */
public class MqxTaskTable extends MqxGenericTable {
    public static final String ID = "tasks";
    /**
     * Section name looked up in MappedValues to turn the numeric STATE member into display text.
     */
    public static final String TAD_SECTION_NAME = "mqx_TASK_STATE";

    public MqxTaskTable() {
        super(
            ID,
            "Tasks",
            "Displays information about tasks",
            "Displays information about tasks",
            createPrimaryField("TASK_ID", "Task", "The task identifier", IDataModelField.DataType.NUMBER_HEX),
            createField("TASK_NAME", "Name", "The task name", IDataModelField.DataType.TEXT),
            createField("TASK_PRIORITY", "Priority", "The OS priority of the task", IDataModelField.DataType.NUMBER_DEC),
            createField("TASK_STATE", "State", "The OS state of the task", IDataModelField.DataType.TEXT),
            createField("TASK_STACKSIZE", "Stack Size", "The stack size in bytes", IDataModelField.DataType.NUMBER_DEC),
            createField("TASK_STACKUSAGE", "Stack Usage", "Shows how much of stack is used", IDataModelField.DataType.NUMBER_PER),
            createField("TASK_ERRORCODE", "Error Code", "Error code of the task", IDataModelField.DataType.TEXT)
        );
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
        // Always installed
        return true;
    }

    @Override
    public Data getData(IDebugSession debugSession) throws DebugSessionException {
        MqxTaskHelper walker = new MqxTaskHelper(debugSession);
        List<DataProblem> problems = new ArrayList<>();

        List<IDataModelRecord> records;
        if (walker.getSize() > 0) {
            // Sized to the task count up front, since exactly one record is added per walked task.
            records = new ArrayList<>(walker.getSize());
            for (IExpressionResult task: walker) {
                records.add( getRecordFromTaskStruct(problems, task) );
            }
        } else {
            // singletonList is immutable, so the record list from this branch cannot be appended
            // to by callers.
            records = Collections.singletonList(createSystemTaskRecord(debugSession));
        }

        return new Data(records, problems);
    }

    protected IDataModelRecord getRecordFromTaskStruct(List<DataProblem> problems, IExpressionResult structure) throws DebugSessionException {
        Map<String,IExpressionResult> tdStructMembers = structure.getStructureMembers();

        /* Task name */
        Map<String,IExpressionResult> taskTemplateStructMembers = tdStructMembers.get("TASK_TEMPLATE_PTR").dereferencePointer().getStructureMembers();
        // Name and priority come from the task template the descriptor points to, not from the
        // descriptor itself.
        String taskName = taskTemplateStructMembers.get("TASK_NAME").readAsNullTerminatedString();

        /* Task state */
        long taskStateInt = tdStructMembers.get("STATE").readAsNumber();
        String taskState = MappedValues.getHexValueString(TAD_SECTION_NAME , taskStateInt, 3);

        /* Task error code */
        long taskErrorCodeInt = tdStructMembers.get("TASK_ERROR_CODE").readAsNumber();
        String taskErrorCode = MappedValues.getHexValueString("mqx_TASK_ERROR_CODE", taskErrorCodeInt, 1);

        // Any non-zero code adds a warning that names the task; zero adds no warning but still
        // fills the Error Code cell with whatever MappedValues returns for 0.
        if(taskErrorCodeInt != 0) {
            problems.add(new DataProblem(getTitle(), taskName + " task error code set to " + taskErrorCode,  DataProblem.Severity.WARNING));
        }

        /* Stack analysis */
        long stackBase = tdStructMembers.get("STACK_BASE").readAsNumber();
        long stackPointer = tdStructMembers.get("STACK_PTR").readAsNumber();
        long stackLimit = tdStructMembers.get("STACK_LIMIT").readAsNumber();
        long stackSize = stackBase - stackLimit;
        // Uses the saved STACK_PTR even for the running task, unlike the stack usage table, which
        // reads $SP for it. For example, base 0x2000, limit 0x1000 and pointer 0x1800 give size
        // 4096 and usage 2048 * 100 / 4096 = 50, while a base equal to the limit would throw
        // ArithmeticException.
        long stackUsage = (stackBase - stackPointer) * 100 / stackSize;

        return createRecord(
            createNumberCell(tdStructMembers.get("TASK_ID").readAsNumber()),
            createTextCell(taskName),
            createNumberCell(taskTemplateStructMembers.get("TASK_PRIORITY").readAsNumber()),
            createTextCell(taskState),
            createNumberCell(stackSize),
            createNumberCell(stackUsage),
            createTextCell(taskErrorCode)
        );
    }

    /**
     * SYSTEM_TD is read as a structure in place, not through a pointer, and every column other
     * than Task gets a null value.
     */
    private IDataModelRecord createSystemTaskRecord(IDebugSession debugSession) throws DebugSessionException {
        IExpressionResult system = debugSession.evaluateExpression("_mqx_kernel_data->SYSTEM_TD");
        Map<String,IExpressionResult> tdStructMembers = system.getStructureMembers();

        return createRecord(
            createNumberCell(tdStructMembers.get("TASK_ID").readAsNumber()),
            createTextCell("System"),
            createNumberCell(null),
            createTextCell(null),
            createNumberCell(null),
            createNumberCell(null),
            createTextCell(null)
        );
    }

}
