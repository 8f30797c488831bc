package com.belbelio.debug.os.linuxkernel.memory;

import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSSubControl;
import com.belbelio.debug.os.linuxkernel.KernelDataStructureHelper;
import com.belbelio.debug.os.linuxkernel.Messages;
import com.belbelio.debug.os.linuxkernel.tasks.KernelTask;
import com.belbelio.debug.os.linuxkernel.tasks.KernelTaskList;
import com.belbelio.debug.os.linuxkernel.tasks.LinuxKernelExecutionContextSupport;
import com.belbelio.debug.os.stopmode.DebuggerIterator;

/**
 * Class which copes with the separation of user space virtual memory and kernel space memory. 
 * It sets a memory map region covering the user space address range, up to the address limit 
 * of a user space process, with software breakpoint access disabled.
 * 
 */

public class LinuxKernelMemoryMapControl implements IOSSubControl {

    /**
     * Sentinel for "no region created". It relies on createRegion never returning
     * Integer.MIN_VALUE as a region handle.
     */
    private final static int NO_MAP_ENTRY = Integer.MIN_VALUE;
    
    /**
     * The thread info structure for the current user space process
     * field name for the address limit field
     */
    private static final String ADDRESS_LIMIT_MEMBER = "addr_limit";


    /**
     * handle to the exec context manager
     */
    private final LinuxKernelExecutionContextSupport contextSupport;
        
    /**
     * current connection handle
     */
    private final IConnection connection;
    
    /**
     * current active user space address space exclusion (none if NO_MAP_ENTRY)
     */
    private int mapEntry = NO_MAP_ENTRY;
    
    /**
     * Constructor 
     * @param connection - the connection
     * @param contextSupport - the execution context support manager 
     */
    public LinuxKernelMemoryMapControl(IConnection connection, LinuxKernelExecutionContextSupport contextSupport )
    {
        this.connection = connection;
        this.contextSupport = contextSupport;
        
    }
    
     
    /**
     * Creates one region from address zero up to the user address limit minus one. Software
     * breakpoints are disabled there. Example: a limit of 0xBF000000 covers 0x0 to 0xBEFFFFFF
     * inclusive. No region is made when there is no user process.
     */
    @Override
    public void enableControl(IExecutionContext targetExecContext) throws DebugException {
        IAddress address = getMaxUserSpaceAddress(targetExecContext);   
        // No region is created when the limit is zero.
        if ( address != null &&
             !address.equals(address.getAddressSpace().getZeroAddress()))
        {
            IAddress start = address.getAddressSpace().getZeroAddress();
            IAddress end = address.addOffset(-1l);
            IAddressRange range = AddressRangeFactory.getAddressRange(start,end);
            MutableMemoryTableProperties properties = new MutableMemoryTableProperties();
            properties.setSoftwarebreakpointAccess(false);
            properties.setDescription(Messages.USER_SPACE_DESCRIPTION.getLocalisedValue());
            // The handle is kept so disableControl can delete exactly this region.
            mapEntry = connection.getMemoryContext().getMemoryManager().createRegion(range, properties);
        }
    }

    /**
     * Deletes only a region that this object created, then resets the handle so a second call does
     * nothing.
     */
    @Override
    public void disableControl(IExecutionContext targetExecContext) throws DebugException {
        if ( mapEntry != NO_MAP_ENTRY)
        {
            connection.getMemoryContext().getMemoryManager().deleteRegion(mapEntry);
            mapEntry = NO_MAP_ENTRY;
        }
        
    }

    @Override
    public void cleanupControl(IExecutionContext targetExecContext) throws DebugException {
    }
    
    /**
     * method to find get the maximum user space address.
     * @param context - the current execution context
     * @return the maximum user space address value, or null if there is no user space process
     * @throws DebugException - the debug exception
     */
    private IAddress getMaxUserSpaceAddress(IExecutionContext context) throws DebugException {
    
        // The first USER_PROCESS task in the kernel task list decides the limit, and later tasks
        // are never examined.
        KernelTaskList list = contextSupport.getKernelTaskList();
        DebuggerIterator<KernelTask> itr = list.iterator();
        while ( itr.hasNext() )
        {
            KernelTask task = itr.next();
            if ( ExecutionContextKind.USER_PROCESS == task.getKind())
            {
                // The address space comes from the execution context passed in, not from the task
                // found.
                IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(context);                    
                // The thread info structure is read at the address returned as this task's stack.
                IAddress stack = task.getStack(connection,addressSpace);               
                
                IExpressionValueFactory factory = new ExpressionLocationFactory();
                
                ISymbolContext symbolContext = connection.getSymbolContext(context);
                ITypeSymbol threadInfoStruct = contextSupport.threadInfoStructType;
                // Both sizes are in bits, as taken from the thread info type for this symbol
                // context.
                long structContainerSize = threadInfoStruct.getContainerSizeInBits(symbolContext).readTypedAsLong(context);
                long structSize = threadInfoStruct.getSizeInBits(symbolContext).readTypedAsLong(context);
                final IExpressionValue threadInfo = factory.createAddressLocation(symbolContext, threadInfoStruct, 
                        structContainerSize, structSize, 0, stack, connection);
                // The addr_limit member is read as an address and returned as the exclusive upper
                // bound of user space.
                IExpressionValue addrLimit = KernelDataStructureHelper.getMember(threadInfo, ADDRESS_LIMIT_MEMBER, symbolContext);
                return addrLimit.readTypedAsAddress(context);                               
            }                        
        }
        return null;        
    }

}
