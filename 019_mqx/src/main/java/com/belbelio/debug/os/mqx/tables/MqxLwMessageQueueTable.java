/*
 * Lists the lightweight message queues by walking the kernel's LWMSGQS queue and producing one
 * record per queue. Each record holds the queue's address, its current and maximum entry counts,
 * its message size and the tasks waiting to read or to write. getData checks every queue's VALID
 * member against a marker, which is the built-in default unless the target defines LWMSGQ_VALID.
 * The first mismatch adds an error problem and ends the walk, and the records gathered before it
 * are still returned.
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

public class MqxLwMessageQueueTable extends MqxGenericTable
{
    /**
     * Six columns whose order must match the cells passed to createRecord in
     * createRecordFromStructure.
     */
    public MqxLwMessageQueueTable ()
    {
        super("lw_message_queues",
                "Lightweight Message Queues",
                "Displays information about lightweight message queues",
                "Displays information about lightweight message queues",
                createPrimaryField("LW_MSGQ_QUEUE", "Queue", "The address of the Message Queue", IDataModelField.DataType.ADDRESS),
                createField("LW_MSGQ_ENTRIES", "Entries", "The number of messages currently in the queue", IDataModelField.DataType.NUMBER_DEC),
                createField("LW_MSGQ_MAX_ENTRIES", "Max Entries", "The maximum number of messages the queue can hold", IDataModelField.DataType.NUMBER_DEC),
                createField("LW_MSGQ_MSG_SIZE", "Message Size", "Message size as a multiplier of _mqx_max_type", IDataModelField.DataType.NUMBER_DEC),
                createField("LW_MSGQ_READERS", "Waiting Readers", "The ID and name of tasks waiting to read a message from the queue", IDataModelField.DataType.TEXT),
                createField("LW_MSGQ_WRITERS", "Waiting Writers", "The ID and name of tasks waiting to add a message from the queue", IDataModelField.DataType.TEXT)
                );
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession)
    {
        // The component counts as installed when the LWMSGQ_STRUCT_PTR type symbol is present in
        // the target's symbols.
        return debugSession.symbolExists("LWMSGQ_STRUCT_PTR");
    }

    @Override
    public Data getData(IDebugSession debugSession) throws DebugSessionException
    {
        List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
        List<DataProblem> problems = new ArrayList<DataProblem>();

        long lwMsgQ = 0x6C776D73; // "lwms"

        if(debugSession.symbolExists("LWMSGQ_VALID"))
        {
            // The target's own marker overrides the default, so validation follows whatever value
            // the kernel build defines.
            lwMsgQ = debugSession.evaluateExpression("LWMSGQ_VALID").readAsNumber();
        }

        // Reads the LWMSGQS member of the kernel data, and the message text is passed for the case
        // where that member is missing.
        IExpressionResult queuePtr = this.getRootKernelDataMember(debugSession, "Lightweight Message Queue component not installed",  "LWMSGQS");

        // lwmsgq link offset
        long offset = debugSession.evaluateExpression("&(((LWMSGQ_STRUCT_PTR)0x0)->LINK)").readAsNumber();
        // The LINK offset is negated so that the iterator can step back from each queue link to
        // the start of its lwmsgq_struct; for example, LINK at offset 4 gives -4.
        Iterator<IExpressionResult> iterator = new MqxQueueStructIterator(debugSession, queuePtr, "lwmsgq_struct", -offset);

        while(iterator.hasNext())
        {
            IExpressionResult msgq = iterator.next();
            Map<String, IExpressionResult> members = msgq.getStructureMembers();

            // A wrong marker means the links after this queue cannot be relied on, so the walk
            // ends instead of skipping this entry.
            if (members.get("VALID").readAsNumber() != lwMsgQ)
            {
                problems.add(new DataProblem(this.getTitle(), "Invalid message queue detected: " + msgq.getLocationAddress(), DataProblem.Severity.ERROR));
                break;
            }

            records.add(createRecordFromStructure(debugSession, msgq));
        }

        return new Data(records, problems);
    }

    /**
     * Reads one validated lwmsgq_struct; the counts come straight from members, and the two waiter
     * lists are built by createTaskList.
     */
    private IDataModelRecord createRecordFromStructure(IDebugSession debugSession, IExpressionResult msgq) throws DebugSessionException
    {
        Map<String, IExpressionResult> members = msgq.getStructureMembers();

        IDataModelCellData queue = this.createAddressCell(msgq.getLocationAddress());

        IDataModelCellData entries = this.createNumberCell(members.get("CURRENT_SIZE").readAsNumber());

        IDataModelCellData max = this.createNumberCell(members.get("MAX_SIZE").readAsNumber());

        IDataModelCellData msgSize = this.createNumberCell(members.get("MSG_SIZE").readAsNumber());

        // Byte offset of AUX_QUEUE inside a task descriptor, through which createTaskList maps
        // waiting-queue links back to tasks. It is evaluated again for each queue.
        long offset = debugSession.evaluateExpression("&(((TD_STRUCT_PTR)0x0)->AUX_QUEUE)").readAsNumber();

        IDataModelCellData readers = this.createTaskList(debugSession, members.get("WAITING_READERS"), offset);

        // Writers use the same AUX_QUEUE offset as readers, so both lists link tasks through the
        // same descriptor member.
        IDataModelCellData writers = this.createTaskList(debugSession, members.get("WAITING_WRITERS"), offset);

        return this.createRecord(queue, entries, max, msgSize, readers, writers);
    }
}
