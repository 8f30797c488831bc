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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The MemoryBLockTable will run through each memory pool, and report information on each block associated with that
 * pool.
 * 
 */
public class MqxMemoryBlockTable extends MqxGenericTable
{
    /**
     * Expected VALID marker of the memory component; getData replaces it with the target's
     * MEMPOOL_VALID symbol when that symbol exists, as the pool table does.
     */
    private static final int MEMPOOL_VALID = 0x6d656d70;

    public static final String ID = "memory_blocks"; //$NON-NLS-1$
    public static final String BLOCK_ADDRESS = "MEM_BLOCK_ADDRESS"; //$NON-NLS-1$
    public static final String BLOCK_SIZE = "MEM_BLOCK_SIZE"; //$NON-NLS-1$
    public static final String BLOCK_OWNER = "MEM_BLOCK_OWNER"; //$NON-NLS-1$
    public static final String BLOCK_TYPE = "MEM_BLOCK_TYPE"; //$NON-NLS-1$
    public static final String BLOCK_POOL = "MEM_BLOCK_POOL"; //$NON-NLS-1$

    public MqxMemoryBlockTable()
    {
        super(ID,
                "Memory Blocks",
                "Displays information about memory blocks",
                "Displays information about memory blocks",
                createField(BLOCK_ADDRESS, "Name", "Address of the block", IDataModelField.DataType.ADDRESS),
                createField(BLOCK_SIZE, "Size", "Size of the block", IDataModelField.DataType.NUMBER_HEX),
                createField(BLOCK_OWNER, "Owner", "Task id of the block owner", IDataModelField.DataType.TEXT),
                createField(BLOCK_TYPE, "Type", "Type of the memory block", IDataModelField.DataType.TEXT),
                createField(BLOCK_POOL, "Pool", "Pool of the memory block", IDataModelField.DataType.ADDRESS));
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException
    {
        return debugSession.symbolExists("MEMPOOL_STRUCT_PTR"); //$NON-NLS-1$
    }

    /**
     * For each pool, walks store blocks from POOL_PTR up to POOL_END_PTR, stepping by each block's
     * BLOCKSIZE. The first problem found ends the whole walk, and the rows gathered so far are
     * returned with it.
     */
    @Override
    public Data getData(IDebugSession debugger) throws DebugSessionException
    {
        List<IDataModelRecord> result = new ArrayList<IDataModelRecord>();
        List<DataProblem> problems = new ArrayList<DataProblem>();

        // Get the memory component structure.
        IExpressionResult memComp = getRootKernelDataMember(debugger, "High level memory component not enabled", "MEM_COMP"); //$NON-NLS-1$

        // Get the memory pool queue.
        Map<String, IExpressionResult> members = memComp.getStructureMembers();

        long memPoolValid = MEMPOOL_VALID;
        if (debugger.symbolExists("MEMPOOL_VALID")) //$NON-NLS-1$
        {
            memPoolValid = debugger.evaluateExpression("MEMPOOL_VALID").readAsNumber(); //$NON-NLS-1$
        }
        if (members.get("VALID").readAsNumber() != memPoolValid) //$NON-NLS-1$
        {
            problems.add(new DataProblem(getTitle(), "Invalid memory component detected: " + memComp.getLocationAddress(),
                    DataProblem.Severity.ERROR));
            return new Data(result, problems);
        }

        IExpressionResult pools = members.get("POOLS"); //$NON-NLS-1$

        // Get the size of the queue.
        long size = pools.getStructureMembers().get("SIZE").readAsNumber(); //$NON-NLS-1$

        // An empty pool queue gives an empty table with no problems.
        if (size > 0)
        {
            // Upper bound on the number of blocks reported
            int blockCount = 1000;

            // Iterate through it to get each memory pool.
            MqxQueueStructIterator iterator = new MqxQueueStructIterator(debugger, pools, "mempool_struct"); //$NON-NLS-1$
            // Used only for validatePool, with the same marker as the component.
            MqxMemoryPoolTable poolTable = new MqxMemoryPoolTable();
            poolTable.memPoolValid = memPoolValid;
            // blockCount is shared by all pools, so at most 1000 rows are produced in total, not
            // per pool.
            while (iterator.hasNext() && blockCount > 0)
            {
                IExpressionResult pool = iterator.next();
                // A pool that fails validation stops the walk, and later pools are skipped.
                if (!poolTable.validatePool(problems, pool))
                {
                    break;
                }
                // The address is inserted into the cast expression as a decimal number.
                long opaqueLoc = pool.getStructureMembers().get("POOL_PTR").readAsNumber(); //$NON-NLS-1$

                // we can get the start of the first block from the POOL_PTR member
                // of each pool structure
                IExpressionResult storeBlock = debugger.evaluateExpression("*((storeblock_struct*)" + opaqueLoc + ")"); //$NON-NLS-1$ //$NON-NLS-2$

                // get the end address of the pool
                IAddress endAddress = pool.getStructureMembers().get("POOL_END_PTR").readAsAddress();//$NON-NLS-1$

                // iterate through all the store blocks in the current pool
                while (storeBlock.getLocationAddress().compareTo(endAddress) < 0 && blockCount-- > 0)
                {
                    // The next block starts BLOCKSIZE bytes after the current one, e.g. a block at
                    // 0x1000 of size 0x40 is followed by one at 0x1040. The walk stops once the
                    // next block's address is not below POOL_END_PTR, or when blockCount reaches
                    // zero.
                    long blockSize = processBlock(debugger, storeBlock, pool.getLocationAddress(), result, problems);
                    if (problems.size() > 0)
                    {
                        return new Data(result, problems);
                    }
                    else if (blockSize == 0)
                    {
                        // A zero size would never advance the walk.
                        break;
                    }

                    // reinterpret storeBlock cast to point to next block
                    storeBlock = storeBlock.reinterpretAtOffset(blockSize);
                }
            }
        }
        return new Data(result, problems);
    }

    /**
     * Returns the block's size so the caller can step to the next block, or 0 after recording a
     * problem. A row is added only when the size is non-zero and the checksum matches.
     */
    private long processBlock(IDebugSession debugger, IExpressionResult storeBlock, IAddress pool,
            List<IDataModelRecord> result, List<DataProblem> problems) throws DebugSessionException
    {
        String taskNumStr = ""; //$NON-NLS-1$

        Map<String, IExpressionResult> members = storeBlock.getStructureMembers();
        long taskNum = members.get("TASK_NUMBER").readAsNumber(); //$NON-NLS-1$
        long memType = members.get("MEM_TYPE").readAsNumber(); //$NON-NLS-1$
        long blockSize = members.get("BLOCKSIZE").readAsNumber(); //$NON-NLS-1$
        long prevBLock = members.get("PREVBLOCK").readAsNumber(); //$NON-NLS-1$

        if (blockSize == 0)
        {
            // a block size of 0 means the block is corrupt
            problems.add(new DataProblem(getTitle(), "Pool " + pool + ", block " + storeBlock.getLocationAddress() + " has invalid size: 0", //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
                    DataProblem.Severity.ERROR));
            return 0;
        }
        else
        {
            long checkSum = members.get("CHECKSUM").readAsNumber(); //$NON-NLS-1$
            // The checksum is the plain sum of the four header fields, e.g. 3 + 1 + 0x40 + 0x2000
            // = 0x2044.
            if (checkSum != (taskNum + memType + blockSize + prevBLock))
            {
                problems.add(new DataProblem(getTitle(), "Pool " + pool + ", block " + storeBlock.getLocationAddress() //$NON-NLS-1$//$NON-NLS-2$
                        + " has invalid checksum", DataProblem.Severity.ERROR)); //$NON-NLS-1$
                return 0L;
            }
        }

        // An owner of 0xffff is shown as "System"; any other value is shown as a decimal task
        // number.
        if (taskNum != 0xffff)
        {
            taskNumStr = Long.toString(taskNum);
        }
        else
        {
            taskNumStr = "System"; //$NON-NLS-1$
        }

        String memTypeName = MappedValues.getValueString("mqx_MEM_TYPE", memType); //$NON-NLS-1$

        IDataModelRecord record = createRecord(new IDataModelCellData[] {
                // Address
                new AddressCellData(storeBlock.getLocationAddress()),
                        // Size
                        new NumberCellData(blockSize),
                        // Owner
                        new TextCellData(taskNumStr),
                        // Type
                        new TextCellData(memTypeName),
                        // Pool
                        new AddressCellData(pool)
        });

        result.add(record);
        return blockSize;
    }

}
