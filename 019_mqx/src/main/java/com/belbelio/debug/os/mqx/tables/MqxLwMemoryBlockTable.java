/*
 * Lists the allocated blocks in the lightweight memory pools by walking each pool's blocks from
 * its allocation start pointer to its end pointer. getData iterates the LWMEM_POOLS queue and
 * validates each pool through a MqxLwMemoryPoolTable instance whose marker it first loads from the
 * target. It then steps from block to block by each block's BLOCKSIZE. processBlock tells free
 * blocks from allocated ones by comparing the block's address with the current head of the free
 * list, records only allocated blocks and returns the step size and the next free-list address.
 * Any invalid pool or block ends the whole walk and returns the records and problems gathered so
 * far.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.AddressCellData;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.datamodel.NumberCellData;
import com.belbelio.debug.extension.datamodel.TextCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MappedValues;
import com.belbelio.debug.os.mqx.MqxQueueStructIterator;
import com.belbelio.util.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MqxLwMemoryBlockTable extends MqxGenericTable
{
    /**
     * Table identifier, public so that other code can refer to this table.
     */
    public static final String ID = "lw_memory_blocks";

    /**
     * Column keys; processBlock fills the cells in this same order: address, size, owner task,
     * type and pool.
     */
    public static final String LW_BLOCK_ADDRESS = "LW_BLOCK_ADDRESS";
    public static final String LW_BLOCK_SIZE = "LW_BLOCK_SIZE";
    public static final String LW_BLOCK_OWNER = "LW_BLOCK_OWNER";
    public static final String LW_BLOCK_TYPE = "LW_BLOCK_TYPE";
    public static final String LW_BLOCK_POOL = "LW_BLOCK_POOL";

    public MqxLwMemoryBlockTable()
    {
        super(ID,
                "Lightweight Memory Blocks",
                "Displays information about lightweight memory blocks",
                "Displays information about lightweight memory blocks",
                createField(LW_BLOCK_ADDRESS, "Name", "Address of the block", IDataModelField.DataType.ADDRESS),
                createField(LW_BLOCK_SIZE, "Size", "Size of the block", IDataModelField.DataType.NUMBER_HEX),
                createField(LW_BLOCK_OWNER, "Owner", "Task id of the block owner", IDataModelField.DataType.NUMBER_DEC),
                createField(LW_BLOCK_TYPE, "Type", "Type of the memory block", IDataModelField.DataType.TEXT),
                createField(LW_BLOCK_POOL, "Pool", "Pool of the memory block", IDataModelField.DataType.ADDRESS)
        );
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException
    {
        return debugSession.symbolExists("LWMEM_BLOCK_STRUCT_PTR");
    }

    @Override
    public Data getData(IDebugSession debugger) throws DebugSessionException
    {
        List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
        List<DataProblem> problems = new ArrayList<DataProblem>();

        String failMessage = "Lightweight memory manager not enabled";
        String rootDataStructure = "LWMEM_POOLS";

        IExpressionResult poolData = getRootKernelDataMember(debugger, failMessage, rootDataStructure);
        // Unlike the pool table, this iterator is given no negated link offset.
        MqxQueueStructIterator iter = new MqxQueueStructIterator(debugger, poolData, "lwmem_pool_struct");

        // A single budget shared by all pools, not reset per pool. It only falls when a free block
        // is revisited with its free-list pointer unchanged, and the block loop exits once it
        // reaches zero.
        int blockCount = 1000; // Limit on revisits of an unchanged free list

        // The pool table's marker is read from the target, as the pool table's own getData does.
        MqxLwMemoryPoolTable poolTable = new MqxLwMemoryPoolTable();
        // Pool validation compares the pool's VALID member against lwMemPoolVaid, so the target's
        // value has to be stored before validatePoolStructure runs.
        if (debugger.symbolExists("LWMEM_POOL_VALID"))
        {
            poolTable.lwMemPoolVaid = debugger.evaluateExpression("LWMEM_POOL_VALID").readAsNumber();
        }

        while(iter.hasNext())
        {
            IExpressionResult pool = iter.next();
            // An invalid pool returns at once, so the pools after it are not walked.
            if (!poolTable.validatePoolStructure(problems, pool))
            {
                return new Data(records, problems);
            };

            Map<String, IExpressionResult> poolMembers = pool.getStructureMembers();
            IExpressionResult opaqueBlockPtr = poolMembers.get("POOL_ALLOC_START_PTR");
            IExpressionResult opaqueEndBlockPtr = poolMembers.get("POOL_ALLOC_END_PTR");

            // The start and end pointers are read as plain numbers and cast in an expression, so
            // dereferencing gives a typed lwmem_block_struct whose members can be read by name.
            IExpressionResult blockPtr = debugger.evaluateExpression("(lwmem_block_struct*) " + opaqueBlockPtr.readAsNumber());
            IExpressionResult endBlockPtr = debugger.evaluateExpression("(lwmem_block_struct*) " + opaqueEndBlockPtr.readAsNumber());

            // Head of the pool's free list. A block is only treated as free when its address
            // equals this value, so free blocks are matched in the order the free list links them.
            IAddress nextFree = poolMembers.get("POOL_FREE_LIST_PTR").readAsAddress();
            IExpressionResult block = blockPtr.dereferencePointer();

            IAddress poolAddr = pool.getLocationAddress();

            // Blocks are visited in ascending address order until the pool's end pointer is
            // reached or the shared budget runs out.
            while (block.getLocationAddress().compareTo(endBlockPtr.readAsAddress()) < 0 && blockCount > 0)
            {
                // A block with size zero, or with a POOL pointer that points to another pool, ends
                // the whole walk, because the sizes used to step beyond it cannot be trusted.
                if (!validateBlockStructure(problems, block, poolAddr))
                {
                    return new Data(records, problems);
                }

                Tuple<Long, IAddress> blockData = processBlock(debugger, block, poolAddr, nextFree, records);
                // A zero step would revisit the same block forever, so this pool's walk stops
                // here.
                if (blockData.ta == 0)
                {
                    break;
                }

                IAddress blockAddr = block.getLocationAddress();
                // The next block starts BLOCKSIZE bytes further on, for example a block at 0x2000
                // with size 0x40 is followed by one at 0x2040.
                block = block.reinterpretAtOffset(blockData.ta);
                // An unchanged free-list pointer means this block was reported as allocated, or a
                // free block links to itself. Only the latter uses up part of the budget.
                if (blockData.tb.equals(nextFree) && blockAddr.equals(nextFree))
                {
                    // Free list unchanged
                    blockCount--;
                }
                else
                {
                    // New free list
                    nextFree = blockData.tb;
                }
            }
        }

        return new Data(records, problems);
    }

    /**
     * Checks that a block has a nonzero size and that its POOL back-pointer names the pool being
     * walked; otherwise it adds an error problem and returns false.
     */
    private boolean validateBlockStructure(List<DataProblem> problems, IExpressionResult block, IAddress pool) throws DebugSessionException
    {
        Map<String, IExpressionResult> members = block.getStructureMembers();
        long size = members.get("BLOCKSIZE").readAsNumber();
        IAddress blockPool = members.get("POOL").readAsAddress();

        if (size == 0 || !blockPool.equals(pool))
        {
            problems.add(new DataProblem(this.getTitle(), "Invalid memory block detected: " + block.getLocationAddress(), DataProblem.Severity.ERROR));
            return false;
        }
        return true;
    }

    /**
     * Adds a record when the block is allocated and returns the step size in bytes together with
     * the free-list address to expect next; a free block adds no record.
     */
    private Tuple<Long, IAddress> processBlock(IDebugSession debugger, IExpressionResult block, IAddress pool, IAddress nextFree, List<IDataModelRecord> result) throws DebugSessionException
    {
        Map<String, IExpressionResult> members = block.getStructureMembers();
        long size = members.get("BLOCKSIZE").readAsNumber();

        if (size == 0)
        {
            // Returns a zero step, which tells the caller to stop walking this pool.
            return Tuple.getInstance(0L, nextFree);
        }

        IExpressionResult union = members.get("U");
        // The block is the current free-list head, so the union holds NEXTBLOCK, and the expected
        // free address moves on to that block.
        if(nextFree.equals(block.getLocationAddress()))
        {
            IExpressionResult nextFreeBlock = union.getStructureMembers().get("NEXTBLOCK");
            nextFree = nextFreeBlock.readAsAddress();
        }
        else
        {
            // Allocated blocks use the union's S member, which holds the owning task number and
            // the memory type code.
            IExpressionResult allocatedBlockInfo = union.getStructureMembers().get("S");
            long taskNumber = allocatedBlockInfo.getStructureMembers().get("TASK_NUMBER").readAsNumber();
            long memType = allocatedBlockInfo.getStructureMembers().get("MEM_TYPE").readAsNumber();

            // Maps the numeric memory type to a display name through the mqx_MEM_TYPE value table.
            String memTypeName = MappedValues.getValueString("mqx_MEM_TYPE", memType);

            // Cells are built directly, in the same order as the constructor's fields.
            IDataModelRecord record = this.createRecord(
                    new AddressCellData(block.getLocationAddress()),
                    new NumberCellData(size),
                    new NumberCellData(taskNumber),
                    new TextCellData(memTypeName),
                    new AddressCellData(pool));
            result.add(record);
        }

        return Tuple.getInstance(size, nextFree);
    }
}
