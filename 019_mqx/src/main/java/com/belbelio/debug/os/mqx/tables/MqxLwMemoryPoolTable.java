/*
 * Lists the lightweight memory pools from the kernel's LWMEM_POOLS queue, with one record per pool
 * giving its allocation start, end and the byte size between them. getData first replaces the
 * default marker held in lwMemPoolVaid with the target's LWMEM_POOL_VALID value when that symbol
 * exists. validatePoolStructure compares each pool against that field, so the marker must be set
 * before any check. validatePoolStructure is public and is also called by the memory block table.
 * The walk stops at the first invalid pool, which adds an error problem.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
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

public class MqxLwMemoryPoolTable extends MqxGenericTable
{
    // Version dependent value
    long lwMemPoolVaid = 0x6C6D6570; // "lmep"

    public MqxLwMemoryPoolTable ()
    {
        super("lw_memory_pools",
                "Lightweight Memory Pools",
                "Displays information about lightweight memory pools",
                "Displays information about lightweight memory pools",
                createField("LW_MEM_POOL_START", "Start", "The address of the start of the memory pool", IDataModelField.DataType.ADDRESS),
                createField("LW_MEM_POOL_END", "End", "The address of the end of the memory pool", IDataModelField.DataType.ADDRESS),
                createField("LW_MEM_POOL_SIZE", "Size", "The size of the memory pool in bytes", IDataModelField.DataType.NUMBER_DEC)
        );
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException
    {
        // Detection uses the same block struct type symbol as the memory block table, so the two
        // tables are shown or hidden together.
        return debugSession.symbolExists("LWMEM_BLOCK_STRUCT_PTR");
    }

    @Override
    public Data getData(IDebugSession debugSession) throws DebugSessionException
    {
        List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
        List<DataProblem> problems = new ArrayList<DataProblem>();

        if(debugSession.symbolExists("LWMEM_POOL_VALID"))
        {
            // Overwrites the instance field, so the value loaded here is used by every later call
            // to validatePoolStructure on this object.
            lwMemPoolVaid = debugSession.evaluateExpression("LWMEM_POOL_VALID").readAsNumber();
        }

        IExpressionResult queuePtr = this.getRootKernelDataMember(debugSession, "Lightweight Memory Pools component not installed",  "LWMEM_POOLS");

        // lwmem_pool_struct link offset
        long offset = debugSession.evaluateExpression("&(((LWMEM_POOL_STRUCT_PTR)0x0)->LINK)").readAsNumber();
        // The negated LINK offset lets the iterator map each queue link back to the start of its
        // lwmem_pool_struct.
        Iterator<IExpressionResult> iterator = new MqxQueueStructIterator(debugSession, queuePtr, "lwmem_pool_struct", -offset);

        while(iterator.hasNext())
        {
            IExpressionResult pool = iterator.next();
            if (validatePoolStructure(problems, pool))
            {
                records.add(createRecordFromStructure(debugSession, pool));
            }
            else
            {
                // Links beyond an invalid pool cannot be trusted, so no later pools are listed.
                break;
            }
        }

        return new Data(records, problems);
    }

    /**
     * Adds an error problem and returns false when the pool fails the checks below. Callers decide
     * whether to stop; both getData methods in these tables stop their walk.
     */
    public boolean validatePoolStructure(List<DataProblem> problems, IExpressionResult pool) throws DebugSessionException
    {
        Map<String, IExpressionResult> members = pool.getStructureMembers();
        long valid = members.get("VALID").readAsNumber();

        IAddress start = members.get("POOL_ALLOC_START_PTR").readAsAddress();
        IAddress end = members.get("POOL_ALLOC_END_PTR").readAsAddress();

        // A pool fails if its marker is wrong, either bound is null, or its start is not below its
        // end. A null free list only means that the whole pool is allocated.
        if (valid != lwMemPoolVaid ||
                start.getLinearAddress() == 0 ||
                end.getLinearAddress() == 0 ||
                start.compareTo(end) >= 0)
        {
            problems.add(new DataProblem(this.getTitle(), "Invalid memory pool detected: " + pool.getLocationAddress(), DataProblem.Severity.ERROR));
            return false;
        }
        return true;
    }

    private IDataModelRecord createRecordFromStructure(IDebugSession debugSession, IExpressionResult pool) throws DebugSessionException
    {
        Map<String, IExpressionResult> members = pool.getStructureMembers();

        IDataModelCellData start = this.createAddressCell(members.get("POOL_ALLOC_START_PTR").readAsAddress());
        IDataModelCellData end = this.createAddressCell(members.get("POOL_ALLOC_END_PTR").readAsAddress());
        // Size is end minus start as linear addresses, for example start 0x20001000 and end
        // 0x20003000 give 8192. validatePoolStructure has already ensured that start is below end.
        IDataModelCellData size = this.createNumberCell(end.getAddress().getLinearAddress() - start.getAddress().getLinearAddress());

        return this.createRecord(start, end, size);
    }
}
