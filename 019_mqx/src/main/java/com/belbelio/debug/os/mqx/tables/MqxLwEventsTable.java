/*
 * Builds the lightweight event group table by walking the kernel's LWEVENTS queue and turning each
 * event structure into one record. isComponentInstalled only checks that the LWEVENT_STRUCT_PTR
 * type symbol exists. getData picks a validity marker, which is the built-in default unless the
 * target defines LWEVENT_VALID, and checks every visited structure against it before
 * createRecordFromStructure reads its members. The first structure with a wrong marker adds an
 * error problem and ends the walk, and the records gathered before it are still returned.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxQueueStructIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each record carries seven cells, and their order in createRecordFromStructure must match the
 * field order given to the superclass here.
 */
public class MqxLwEventsTable extends MqxGenericTable
{
    public MqxLwEventsTable ()
    {
        super("lw_events",
                "Lightweight Events",
                "Displays information about lightweight event groups",
                "Displays information about lightweight event groups",
                createPrimaryField("LWEVENT_EVENT", "Event Group","The address of the Event Group", IDataModelField.DataType.ADDRESS),
                createField("LWEVENT_SYMBOL", "Symbol", "The symbol of the Event Group", IDataModelField.DataType.TEXT),
                createField("LWEVENT_MASK", "Bit Mask", "The mask of the event bits that are currently set", IDataModelField.DataType.NUMBER_HEX),
                createField("LWEVENT_AUTO", "Auto Clear", "Whether this event group autoclears event bits", IDataModelField.DataType.TEXT),
                createField("LWEVENT_FLAGS", "Flags", "The flags given when the Event Group was created", IDataModelField.DataType.NUMBER_HEX),
                createField("LWEVENT_NO_WAITERS", "Waiting", "The number of tasks waiting for the event", IDataModelField.DataType.NUMBER_DEC),
                createField("LWEVENT_WAITERS", "Waiting Tasks", "The ID and name of tasks waiting for the event", IDataModelField.DataType.TEXT)
                );
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession)
    {
        return debugSession.symbolExists("LWEVENT_STRUCT_PTR");
    }

    @Override
    public Data getData(IDebugSession debugSession) throws DebugSessionException
    {
        List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
        List<DataProblem> problems = new ArrayList<DataProblem>();

        // Reads the LWEVENTS member of the kernel data, and the message text is passed for the
        // case where that member cannot be found.
        IExpressionResult queuePtr = this.getRootKernelDataMember(debugSession, "Lightweight Event component not installed",  "LWEVENTS");
        // lwevents link offset
        long offset = debugSession.evaluateExpression("&(((LWEVENT_STRUCT_PTR)0x0)->LINK)").readAsNumber();
        // The offset is the address of LINK inside a struct placed at address zero, which is its
        // byte offset. It is passed negated so that a link found in the queue can be mapped back
        // to the start of its LWEVENT_STRUCT; for example, a LINK at offset 8 gives -8.
        Iterator <IExpressionResult> iterator = new MqxQueueStructIterator(debugSession, queuePtr, "LWEVENT_STRUCT", -offset);

        long checkValue = 0x6C65766E; // "levn"
        // The target's own symbol takes precedence over the default marker, so tables stay correct
        // when the kernel defines a different value.
        if(debugSession.symbolExists("LWEVENT_VALID"))
        {
            checkValue = debugSession.evaluateExpression("LWEVENT_VALID").readAsNumber();
        }

        while(iterator.hasNext())
        {
            IExpressionResult event = iterator.next();
            Map<String, IExpressionResult> members = event.getStructureMembers();

            // A wrong marker means the queue links past this element cannot be relied on, so the
            // walk stops here rather than skipping the element.
            if (members.get("VALID").readAsNumber() != checkValue)
            {
                problems.add(new DataProblem(this.getTitle(), "Invalid event detected: " + event.getLocationAddress(), DataProblem.Severity.ERROR));
                break;
            }

            records.add(createRecordFromStructure(debugSession, event));
        }

        return new Data(records, problems);
    }

    /**
     * Reads one validated LWEVENT_STRUCT into a record; every cell comes from the structure's
     * members, except the symbol text and the waiter list, which need extra expression
     * evaluations.
     */
    private IDataModelRecord createRecordFromStructure(IDebugSession debugSession, IExpressionResult event) throws DebugSessionException
    {
        Map<String, IExpressionResult> members = event.getStructureMembers();

        IDataModelCellData address = this.createAddressCell(event.getLocationAddress());

        // Casting the location back to an LWEVENT_STRUCT pointer lets the session resolve the
        // address to a symbol name when the event group is a named variable.
        String evSymbol = debugSession.evaluateExpression("(LWEVENT_STRUCT*)" + event.getLocationAddress()).resolveAddressAsString();
        IDataModelCellData symbol = this.createTextCell(evSymbol);

        IDataModelCellData bitMask = this.createNumberCell(members.get("VALUE").readAsNumber());

        long auto = members.get("AUTO").readAsNumber();
        // Any nonzero AUTO value counts as auto-clear, for example 1 or 0x80 both show "Yes".
        IDataModelCellData autoClear = this.createTextCell(auto == 0 ? "No" : "Yes");

        IDataModelCellData flags = this.createNumberCell(members.get("FLAGS").readAsNumber());

        IExpressionResult waitingTasks = members.get("WAITING_TASKS");

        // The waiter count is the SIZE member of the embedded WAITING_TASKS queue, not a count of
        // the tasks that createTaskList walks.
        IDataModelCellData noWaiters = this.createNumberCell(waitingTasks.getStructureMembers().get("SIZE").readAsNumber());

        // The offset of AUX_QUEUE in a task descriptor lets createTaskList step from each
        // waiting-queue link back to its task. It is evaluated again for every record.
        long offset = debugSession.evaluateExpression("&(((TD_STRUCT_PTR)0x0)->AUX_QUEUE)").readAsNumber();

        IDataModelCellData waiters = this.createTaskList(debugSession, waitingTasks, offset);

        return this.createRecord(address, symbol, bitMask, autoClear, flags, noWaiters, waiters);
    }
}
