/*
 * Builds the memory pool table by walking the POOLS queue of the kernel's memory component and
 * turning each valid pool into one record of addresses, size and usage. getData first checks the
 * component's VALID against memPoolValid, then iterates mempool_struct entries, calling
 * validatePool on each and stopping at the first failure. memPoolValid is shared state: getData
 * overwrites it from the MEMPOOL_VALID symbol when present, and MqxMemoryBlockTable sets it
 * directly before calling validatePool, so the marker must be set before validation runs.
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

/**
 * The MemoryPoolTable will consist of various statistics regarding each memory pool available in the system;
 * 
 */

public class MqxMemoryPoolTable extends MqxGenericTable
{

    public MqxMemoryPoolTable()
    {
        super("memory_pools", "Memory Pools", //$NON-NLS-1$
                "Displays information about memory pools",
                "Displays information about memory pools",
                createField("MEM_POOL_START", "Start", "The address of the start of the memory pool", IDataModelField.DataType.ADDRESS), //$NON-NLS-1$
                createField("MEM_POOL_END", "End", "The address of the end of the memory pool", IDataModelField.DataType.ADDRESS), //$NON-NLS-1$
                createField("MEM_POOL_SIZE", "Size", "The size of the memory pool in bytes", IDataModelField.DataType.NUMBER_DEC), //$NON-NLS-1$
                createField("MEM_POOL_HIGH", "Highest", "The address of the highest memory location allocated in the memory pool", IDataModelField.DataType.ADDRESS), //$NON-NLS-1$
                createField("MEM_POOL_USED_BYTES", "Bytes Used", "The number of bytes from the memory pool in use", IDataModelField.DataType.NUMBER_DEC), //$NON-NLS-1$
                createField("MEM_POOL_USED_PRCT", "Percent Used", "The percentage of the memory pool in use", IDataModelField.DataType.NUMBER_PER) //$NON-NLS-1$
        );
    }

    /**
     * Expected VALID marker for both the component and each pool; package-private so
     * MqxMemoryBlockTable can copy its own marker in. Once getData replaces it from the target
     * symbol, later calls keep the target's value.
     */
    long memPoolValid = 0x6d656d70;

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException
    {
        // Do the kernel components that are installed allow us to check for this table?
        return debugSession.symbolExists("MEMPOOL_STRUCT_PTR"); //$NON-NLS-1$
    }

    @Override
    public Data getData(IDebugSession debugSession) throws DebugSessionException
    {
        List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
        List<DataProblem> problems = new ArrayList<DataProblem>();

        // Use a symbol in the target if it exists
        if (debugSession.symbolExists("MEMPOOL_VALID")) //$NON-NLS-1$
        {
            memPoolValid = debugSession.evaluateExpression("MEMPOOL_VALID").readAsNumber(); //$NON-NLS-1$
        }

        // Get the memory component structure.
        IExpressionResult memComp = getRootKernelDataMember(debugSession, "Memory Pools component not installed", "MEM_COMP");//$NON-NLS-1$

        // Get the memory pool queue.
        Map<String, IExpressionResult> members = memComp.getStructureMembers();

        // A mismatched component marker returns no records and a single ERROR problem, before any
        // pool is read.
        if (members.get("VALID").readAsNumber() != memPoolValid) //$NON-NLS-1$
        {
            problems.add(new DataProblem(getTitle(), "Invalid memory component detected: " + memComp.getLocationAddress(), DataProblem.Severity.ERROR));
            return new Data(records, problems);
        }

        // Get each memory pool.
        IExpressionResult queuePtr = members.get("POOLS"); //$NON-NLS-1$

        // We need to subtract the offset of the LINK member to all individual list entries.
        long offset = debugSession.evaluateExpression("&(((MEMPOOL_STRUCT_PTR)0x0)->LINK)").readAsNumber(); //$NON-NLS-1$

        // The negated LINK offset makes each queue link map back to its enclosing pool; with LINK
        // 8 bytes into the struct, the iterator receives -8.
        Iterator<IExpressionResult> iterator = new MqxQueueStructIterator(debugSession, queuePtr, "mempool_struct", -offset); //$NON-NLS-1$

        while (iterator.hasNext())
        {
            IExpressionResult pool = iterator.next();

            if (!validatePool(problems, pool))
            {
                // Records added before the failing pool are kept; validatePool has already added
                // the problem explaining why the walk stopped.
                break;
            }

            // Add a new record for this memory pool
            records.add(createRecordFromStructure(debugSession, pool));
        }

        return new Data(records, problems);
    }

    /**
     * Returns false after adding exactly one ERROR problem, either for a VALID marker that differs
     * from memPoolValid or for a nonzero POOL_BLOCK_IN_ERROR address; the marker check runs first,
     * so a pool failing both reports only the marker. Public so the block table can reuse it.
     */
    public boolean validatePool(List<DataProblem> problems, IExpressionResult pool) throws DebugSessionException
    {
        Map<String, IExpressionResult> members = pool.getStructureMembers();

        long valid = members.get("VALID").readAsNumber(); //$NON-NLS-1$
        IAddress error = members.get("POOL_BLOCK_IN_ERROR").readAsAddress(); //$NON-NLS-1$

        if (valid != memPoolValid)
        {
            problems.add(new DataProblem(getTitle(), "Invalid memory pool detected: " + pool.getLocationAddress(),
                    DataProblem.Severity.ERROR));
            return false;
        }

        if (error.getLinearAddress() != 0)
        {
            problems.add(new DataProblem(getTitle(), "Pool "
                    + pool.getLocationAddress() + " has block " + error + " in error",
                    DataProblem.Severity.ERROR));
            return false;
        }

        return true;
    }

    /**
     * Usage is measured from POOL_PTR up to POOL_HIGHEST_MEMORY_USED, and the cells are returned
     * in the same order as the constructor's fields.
     */
    private IDataModelRecord createRecordFromStructure(IDebugSession debugSession, IExpressionResult pool)
            throws DebugSessionException
    {
        // Get the fields we need from the pool structure.
        Map<String, IExpressionResult> members = pool.getStructureMembers();

        IDataModelCellData start = createAddressCell(members.get("POOL_PTR").readAsAddress()); //$NON-NLS-1$
        IDataModelCellData end = createAddressCell(members.get("POOL_LIMIT").readAsAddress()); //$NON-NLS-1$
        IDataModelCellData size = createNumberCell(members.get("POOL_SIZE").readAsNumber()); //$NON-NLS-1$
        IDataModelCellData highest = createAddressCell(members.get("POOL_HIGHEST_MEMORY_USED").readAsAddress()); //$NON-NLS-1$

        long poolSize = size.getNumber().longValue();
        // Bytes used is the distance from the pool start to the highest used address: start
        // 0x20000000 and highest 0x20000400 give 1024.
        long usedBytes = highest.getAddress().getLinearAddress() - start.getAddress().getLinearAddress();
        IDataModelCellData used = createNumberCell(usedBytes);
        // Integer division truncates the percentage: 1024 used of a 4096-byte pool gives 25, while
        // 1000 of 4096 gives 24.
        IDataModelCellData usedPercent = createNumberCell((usedBytes * 100) / poolSize);

        // Create a record for the pool from these fields.
        return createRecord(new IDataModelCellData[] {
                start,
                end,
                size,
                highest,
                used,
                usedPercent
        });
    }
}
