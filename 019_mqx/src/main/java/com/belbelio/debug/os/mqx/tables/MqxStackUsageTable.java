/*
 * Builds one row per task showing its stack base, limit, current pointer, the deepest point the
 * stack has reached and how much of the stack that represents. It also flags tasks whose stack has
 * overflowed. getRecords first calls isComponentInstalled, which throws unless the kernel's
 * CONFIG1 word has the stack-monitoring bit set; it then calls getData, which walks the task list
 * through MqxTaskHelper. For each task, getRecordFromTaskStruct picks the current stack pointer
 * and asks calculateHighUsage to scan target memory for the deepest word that no longer holds
 * MAGIC_STACK_VALUE. Stacks are treated as growing downward from base toward limit, so every size
 * is base minus a lower address.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxTaskHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads and displays the task stack usage table
 */
public class MqxStackUsageTable extends MqxGenericTable {

    /**
     * Fill pattern that stack words are compared against; a word still equal to it is taken as
     * never written.
     */
    private static final int MAGIC_STACK_VALUE = 0x7374616b; // "stak" in hex
    /**
     * Bit tested in the kernel's CONFIG1 value; when it is clear, the table refuses to load.
     */
    private static final int MONITOR_STACK_CONFIG = 0x08;

    public MqxStackUsageTable() {
        super(
            "stack_usage",
            "Stack Usage",
            "Displays information about task stack usage",
            "Displays information about task stack usage",
            createPrimaryField("STACK_USAGE_TASK", "Task", "The identifier of the task", IDataModelField.DataType.NUMBER_HEX),
            createField("STACK_USAGE_BASE", "Stack Base", "The address of the start of the task's stack", IDataModelField.DataType.ADDRESS),
            createField("STACK_USAGE_LIMIT", "Stack Limit", "The address of the end of the task's stack", IDataModelField.DataType.ADDRESS),
            createField("STACK_USAGE_CURRENT", "Current", "The current stack pointer for the task", IDataModelField.DataType.ADDRESS),
            createField("STACK_USAGE_HIGH", "High", "The high mark of the stack usage for the task", IDataModelField.DataType.ADDRESS),
            createField("STACK_USAGE_BYTES", "High Used", "The number of bytes of stack used at the high mark", IDataModelField.DataType.NUMBER_DEC),
            createField("STACK_USAGE_PRCT", "High Percentage", "The percentage of stack used at the high mark", IDataModelField.DataType.NUMBER_PER),
            createField("STACK_USAGE_OVERFLOW", "Overflow", "Indicator that the stack has overflown", IDataModelField.DataType.TEXT)
        );
    }

    /**
     * Never returns false: a kernel without stack monitoring is reported by throwing, so the
     * caller gets the reason text.
     */
    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
        if (!hasStackMonitoring(debugSession))
            throw new DebugSessionException("MQX was not built with the MQX_MONITOR_STACK configuration option");
        return true;
    }

    @Override
    public Data getData(IDebugSession debugger) throws DebugSessionException {
        List<IDataModelRecord> records = new ArrayList<>();
        List<DataProblem> problems = new ArrayList<>();

        MqxTaskHelper walker = new MqxTaskHelper(debugger);
        // When the helper reports no tasks, ACTIVE_PTR is never read and an empty table with no
        // problems is returned.
        if (walker.getSize() > 0) {
            // Active task
            IExpressionResult active = getRootKernelDataMember(debugger, "Unable to read active task", "ACTIVE_PTR").dereferencePointer();
            // Only the ID of the running task is kept; each walked task is compared with it to
            // decide where its current stack pointer comes from.
            long activeTask = active.getStructureMembers().get("TASK_ID").readAsNumber();

            // Walk list of active task, building list of records
            for(IExpressionResult task: walker) {
                records.add( getRecordFromTaskStruct(debugger, problems, activeTask, task) );
            }
        }

        return new Data(records, problems);
    }

    @Override
    public List<IDataModelRecord> getRecords(IDebugSession debugSession) throws DebugSessionException {
        // The return value is ignored; the call is here so that a kernel without stack monitoring
        // throws before any memory is scanned.
        isComponentInstalled(debugSession);
        return getData( debugSession ).getRecords();
    }

    private boolean hasStackMonitoring(IDebugSession debugger) throws DebugSessionException {
        long config = getRootKernelDataMember(debugger, "Unable to read MQX configuration data", "CONFIG1").readAsNumber();
        // For example, CONFIG1 = 0x0C has bit 0x08 set and passes, while 0x04 does not.
        return (config & MONITOR_STACK_CONFIG) != 0;
    }

    private IDataModelRecord getRecordFromTaskStruct(IDebugSession debugger, List<DataProblem> problems, long activeTask, IExpressionResult structure) throws DebugSessionException {
        Map<String, IExpressionResult> members = structure.getStructureMembers();
        long    task  = members.get("TASK_ID").readAsNumber();
        IAddress base = members.get("STACK_BASE").readAsAddress();
        IAddress limit = members.get("STACK_LIMIT").readAsAddress();
        IAddress current;
        // The running task's pointer is read live from the $SP register; every other task uses the
        // STACK_PTR member stored in its descriptor.
        if ( task == activeTask ) {
            current = debugger.evaluateExpression("$SP").readAsAddress();
        } else {
            current = members.get("STACK_PTR").readAsAddress();
        }
        IAddress high = calculateHighUsage(debugger, limit, current);

        // Stats
        long used = base.getLinearAddress() - high.getLinearAddress();
        // Worked example: base 0x2000, limit 0x1000 and high 0x1C00 give used = 1024 and
        // percentage = 1024 * 100 / 4096 = 25; a task whose base equals its limit would make this
        // division throw ArithmeticException.
        long percentage = used * 100 / (base.getLinearAddress() - limit.getLinearAddress());
        String overflow = "";
        // calculateHighUsage returns exactly limit when the word at the limit no longer holds the
        // fill pattern, so only that case is flagged here and raised as an error-level problem.
        if ( high.equals(limit) ) {
            overflow = "*** OVERFLOW ***";
            problems.add(new DataProblem(getTitle(), "Stack overflow on task: " + MqxTaskHelper.getTaskIDName(structure), DataProblem.Severity.ERROR));
        }

        return createRecord(
            createNumberCell(task),
            createAddressCell(base),
            createAddressCell(limit),
            createAddressCell(current),
            createAddressCell(high),
            createNumberCell(used),
            createNumberCell(percentage),
            createTextCell(overflow)
        );
    }

    /**
     * Returns the lowest address taken as written. This is current itself when the word just below
     * it is untouched, and limit when even the limit word was overwritten. Otherwise it is the
     * result of a binary search between limit and the word below current.
     */
    private IAddress calculateHighUsage(IDebugSession debugger, IAddress limit, IAddress current) throws DebugSessionException {
        // In the simplest case, the stack is not been used at all (i.e. it has been initialized for the stack in the MQX context switching routines).
        // Start by checking the word where the stack pointer currently is, and progressively work down the stack checking the data at that point.
        IAddress next = current.addOffset(-4);
        long high = debugger.evaluateExpression("*((long*)" + next + ")").readAsNumber();
        if ( high == MAGIC_STACK_VALUE ) {
            return current;
        }

        // Check to see if the stack limit is still the same. If it isn't then we know that it must have been set higher
        // than the current pointer (i.e. current has exceeded usage).
        high = debugger.evaluateExpression("*((long*)" + limit + ")").readAsNumber();
        if ( high != MAGIC_STACK_VALUE ) {
            return limit; // Overflow
        }

        long range  = next.getLinearAddress() - limit.getLinearAddress();
        // Worked example: limit 0x1000 and current 0x1100 give next 0x10FC, range 252 and a first
        // mid of 0x107E, which the next step rounds down to 0x107C.
        IAddress mid  = limit.addOffset(range / 2);
        // We need to check 8 bytes at a time since the high word may contain an odd number and therefore misalign the stack.
        mid = mid.addOffset( -(mid.getLinearAddress() % 4 ));

        // Binary search
        while ( range > 0 ) {
            // Reads 8 bytes in one expression; the two 32-bit halves are then compared separately,
            // so a boundary between an untouched word and a used word inside this pair is caught
            // directly.
            long value = debugger.evaluateExpression("*((long long*)" + mid + ")").readAsNumber();
            long lowWord = value & 0x00000000FFFFFFFFL;
            long highWord = (value & 0xFFFFFFFF00000000L) >> 32;
            // The range is halved before mid moves, so each step jumps half as far as the one
            // before.
            range /= 2;
            // Both words untouched means the deepest use lies above mid, so mid moves up by range
            // and is rounded to the next multiple of 4 beyond it.
            if ( lowWord == MAGIC_STACK_VALUE && highWord == MAGIC_STACK_VALUE ) {
                mid = mid.addOffset(range);
                mid = mid.addOffset( 4 - (mid.getLinearAddress() % 4 ));
            } else if ( lowWord == MAGIC_STACK_VALUE || highWord == MAGIC_STACK_VALUE ) {
                // Exactly one of the two words still holds the pattern, so mid + 4 is returned as
                // the high mark.
                return mid.addOffset(4);
            } else {
                // Neither word holds the pattern, so the stack was used at least this deep; mid
                // moves down by range, rounded down to a multiple of 4.
                mid = mid.addOffset(-range);
                mid = mid.addOffset( -(mid.getLinearAddress() % 4 ));
            }
        }

        // Reached when range has been halved to zero without landing on a pair that mixes a
        // pattern word with a used word.
        throw new DebugSessionException("Unable to calculate the stack usage");
    }
}
