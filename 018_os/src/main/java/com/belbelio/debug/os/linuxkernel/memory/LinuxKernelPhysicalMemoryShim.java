package com.belbelio.debug.os.linuxkernel.memory;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.UnsupportHandledMemoryOperation;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTable;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTableDescriptor;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTablePage;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory access class which deals with the fact that memory can be accessed using both virtual and physical
 * addresses. Read and write requests are first passed to the underlying memory access class.
 * If a virtual access fails, this class converts it to the underlying physical addresses
 * using the translation tables and passes those requests to the underlying memory access class.
 * Accesses can span virtual pages and sections, therefore the physical access is split into
 * one range per page or section.
 *
 */
public class LinuxKernelPhysicalMemoryShim implements ITargetMemoryAccess {

    /**
     * Width 0 is passed on unchanged to the underlying access.
     */
    private static final int DEFAULT_ACCESS_WIDTH = 0;

    /**
     * the memory access handler to which we want to actually perform the read/write requests
     */
        
    private ITargetMemoryAccess memoryAccess;
    
    private IMMUControl mmuControl;
    
    
    /**
     * The Constructor
     * @param mmuControl - the MMU control used to dump the translation tables
     * @param memoryAccess - the memory access handler to which we want to actually perform the read/write requests
     */
    public LinuxKernelPhysicalMemoryShim(IMMUControl mmuControl, ITargetMemoryAccess memoryAccess) {
        this.memoryAccess = memoryAccess;
        this.mmuControl = mmuControl;
    }

    /**
     * The stop-mode thread context is swapped for its underlying context before access. Only a
     * MemoryException on a virtual address triggers the translation-table fallback. Otherwise, and
     * when the fallback yields null, the original exception is thrown so callers see the first
     * failure.
     */
    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int size, int accessWidth,
            boolean useImageIfAvailable) throws DebugException, MemoryException {
                
        ExecutionContextProperties props = execContext.getContextProperties();
        if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)){
            execContext = props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
        }           
        
        try {
            return memoryAccess.readMemory(execContext, address, size, accessWidth, useImageIfAvailable);
        } catch( MemoryException memException){
            //try and read from a physical address set up in the translation tables using the virtual to physical mapping
            // if this not the type of address then fire the original exception
            if (!address.getAddressSpace().isVirtual()){
                throw memException;
            }else{
                byte[] data = readFromPhysical(execContext, address, size, accessWidth, useImageIfAvailable);
                //try and read from physical location.
                if ( data == null ) {
                    // still have a problem. pass on the original exception
                    throw memException;
                }
                
                return data;
            }
        }
    }

    /**
     * Method to read data at a specific address in the memory map.
     * @param execContext - execution context
     * @param address - the address at which to read
     * @param size - the number of bytes to read
     * @param accessWidth - the access width value 
     * @param useImageIfAvailable - flag set if we are using the image cache from the target
     * @return byte array of size <size>, or null on failure
     */
    private byte[] readFromPhysical(IExecutionContext execContext, IAddress address, int size, int accessWidth,
            boolean useImageIfAvailable){    
        // Only the first translation table returned is used. Any DebugException, including one
        // from a partial read, turns into a null result.
        try {
            List<TranslationTable> tables = getTranslationTable(execContext);
            if ( tables != null )
            {
                TranslationTable tt = tables.get(0);                
                if ( tt != null )
                {
                    int sizeInBytes = size;
                    List<IAddressRange> ranges = findPhysicalRanges( tt, address, sizeInBytes );
                    if ( ranges == null )
                    {
                        return null;
                    }
                    else
                    {
                        int pos = 0; 
                        byte[] data = new byte[sizeInBytes];
                        for (IAddressRange range : ranges) {
                            // Range ends are exclusive, start plus length, so this difference is
                            // the byte count of the piece. The pieces add up to size, so the loop
                            // fills data exactly.
                            int rangeSize = (int)range.getEnd().offsetFrom(range.getStart());
                            byte[] tmpData = memoryAccess.readMemory(execContext, range.getStart(), rangeSize, accessWidth, useImageIfAvailable);   
                            System.arraycopy(tmpData, 0, data, pos, tmpData.length);
                            pos += tmpData.length;
                        }
                        return data;
                    }
                }                
            }
        } catch (DebugException e) {
            // do nothing, null is used to show a failure. 
        }
        return null;
    }
    
    
    /**
     * Method to find a set of physical ranges which aligns itself to a contiguous set of virtual addresses
     * 
     * @param table - the translation table used for the lookup 
     * @param virtualAddress - the virtual address at which to start
     * @param size - the size of the number if virtual contiguous bytes which the range is mapped onto 
     * @return set of address ranges, or null if part of the range is not mapped
     * @throws AddressFormatException  - if an address is invalid
     */
    public static List<IAddressRange> findPhysicalRanges( TranslationTable table, IAddress virtualAddress, int size )
    throws AddressFormatException {
        // Splits a virtual span into one physical range per page or section it touches. Each range
        // end is exclusive. Example: with a 4KB page at 0x8000, a request at 0x8F00 for 0x200
        // bytes yields 0x100 bytes from that page and 0x100 from the page at 0x9000. A size of
        // zero or less gives an empty list, and any unmapped byte gives null.
        List<IAddressRange> ranges = new ArrayList<IAddressRange>();
        long remaining = size;
        long startOffset = 0; 
        while ( remaining > 0 )
        {
            IAddress address = virtualAddress.addOffset(startOffset);
            TranslationTablePage page = findPage(table, address);
            if ( page == null )
            {
                return null; 
            }
            else
            {                
                IAddressRange pageRange = AddressRangeFactory.getAddressRange(page.getVirtualAddress(), page.getSizeInBytes()); 
                long offset = address.offsetFrom(pageRange.getStart());
                IAddress start = page.getPhysicalAddress().addOffset(offset);
                IAddress end;
                // The exclusive end is tested. A request ending exactly on the page boundary takes
                // the else branch, where value equals remaining, so the result is the same.
                if ( pageRange.contains(address.addOffset(remaining)) )
                {
                    end = start.addOffset(remaining);
                    remaining = 0;
                }
                else 
                {
                    // The piece runs to the end of this page, and the loop continues at the next
                    // virtual page.
                    long value = page.getSizeInBytes() - offset;
                    end = start.addOffset(value);
                    remaining -= value;
                    startOffset += value;
                }                
                
                ranges.add(AddressRangeFactory.getAddressRange(start,end)); 
            }
        }
        return ranges;
    }
    
    /**
     * Method to find the physical page which matches a virutal address.
     * @param table - table 
     * @param virtualAddress - the virtual address
     * @return the page or section containing the address, or null if there is none
     * @throws AddressFormatException - if we have an invalid address object thrown
     */
    private static TranslationTablePage findPage(TranslationTable table, IAddress virtualAddress) 
    throws AddressFormatException
    {
        // Small pages are searched before sections, and the first containing entry wins.
        for (TranslationTableDescriptor desc : table.getPageDescriptors()) {
            for ( TranslationTablePage page : desc.getPages())
            {
                IAddressRange range = AddressRangeFactory.getAddressRange(page.getVirtualAddress(), page.getSizeInBytes());
                if ( range.contains(virtualAddress))
                {
                    return page;
                }
            }
        }

        for ( TranslationTablePage page : table.getSections() )
        {
            IAddressRange range = AddressRangeFactory.getAddressRange(page.getVirtualAddress(), page.getSizeInBytes());
            if ( range.contains(virtualAddress))
            {
                return page;
            }
        }  
        return null;
    }
    
    /**
     * Method to return the the full set of translation tables form the target
     * @param execContext - the current context
     * @return list of translation tables
     * @throws DebugException - if we can not communicate with target
     */
    private List<TranslationTable> getTranslationTable(IExecutionContext execContext)  throws DebugException
    {
        return mmuControl.dumpTranslationTables(execContext);                             
    }

    
    
    
    /**
     * Uses the default width and never the image.
     */
    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int size) throws DebugException,
            MemoryException, UnsupportHandledMemoryOperation {
    
        return readMemory(execContext, address, size, DEFAULT_ACCESS_WIDTH,false);
    }

    /**
     * Same fallback rule as readMemory. Here, exceptions raised by the physical write propagate as
     * they are rather than as the original exception.
     */
    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth,
            boolean verify) throws DebugException, MemoryException {
        
        ExecutionContextProperties props = execContext.getContextProperties();
        if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)){
            execContext = props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
        }           
        try {
            memoryAccess.writeMemory(execContext, address, data, accessWidth, verify);
        } catch( MemoryException memException){
            //try and write to a physical location to the address set up in the translation tables using the virtual to physical mapping
            // if this not the type of address then fire the original exception
            if (!address.getAddressSpace().isVirtual()){
                throw memException;
            }else{
                // try the write to a physical address
                writePhysicalMemory(execContext, address, data, accessWidth, verify,null);
            }
        } 
        
    }
    
    
    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, boolean verify)
            throws DebugException, MemoryException {
        writeMemory(execContext, address, data, DEFAULT_ACCESS_WIDTH, verify);

    }
    
    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data,int accessWidth,boolean verify,IWriteMemoryListener mwl)
    throws DebugException, MemoryException
    {
        
        ExecutionContextProperties props = execContext.getContextProperties();
        if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)){
            execContext = props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
        }           
        try {
            memoryAccess.writeMemory(execContext, address, data, accessWidth, verify,mwl);
        } catch (MemoryException memException) {
            //try and write to a physical location to the address set up in the translation tables using the virtual to physical mapping
            
            // if this not the type of address then fire the original exception
            if (!address.getAddressSpace().isVirtual()){
                throw memException;
            }else{
                // A DebugException from the physical write is replaced by the original memory
                // exception.
                try{
                    // try the write to a physical address
                    writePhysicalMemory(execContext, address, data, accessWidth, verify, mwl);
                }catch (DebugException dbgexp){
                    throw memException;
                }
            }
        }
        
    }
    
    /**
     * Method to write physical data at a specific address in the memory map.
     * @param execContext - execution context
     * @param address - the address at which to write
     * @param data - the data to write at this virtual location
     * @param accessWidth - the access width value 
     * @param verify - flag set if we are to verify the memory writes 
     * @param mwl - The write memory listener
     * @throws DebugException - debug exceptions
     */
    private void writePhysicalMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth,
            boolean verify, IWriteMemoryListener mwl) throws DebugException{    
         // Writes the data piece by piece in address order, slicing from pos. After each piece the
         // listener gets the cumulative byte count out of data.length. An unmapped part throws
         // MemoryException before anything is written, and having no usable table throws
         // DebugException. Pieces written earlier stay written if a later piece fails.
         List<TranslationTable> tables = getTranslationTable(execContext);
         if ( tables != null ){
             TranslationTable tt = tables.get(0);                
             if ( tt != null ){
                 List<IAddressRange> ranges = findPhysicalRanges( tt, address, data.length );
                 if ( ranges == null ){
                     throw new MemoryException( Messages.CANNOT_WRITE_TO.format(new Object[]{address}));
                 }
                 else{
                     int pos = 0;
                     for (IAddressRange range : ranges) {
                         int rangeSize = (int)range.getEnd().offsetFrom(range.getStart());
                         byte[] tmpData = new byte[rangeSize];
                         System.arraycopy(data, pos, tmpData, 0,tmpData.length);
                         // Each piece is written without the listener; progress is reported here
                         // instead.
                         memoryAccess.writeMemory(execContext, range.getStart(), tmpData, accessWidth, verify);
                         pos += tmpData.length;
                         if (mwl!=null) mwl.updateProgress(pos, data.length);
                     }
                     return;
                 }
             }                
         }
        
         
         throw new DebugException( Messages.NO_TRANSLATION_TABLE_SUPPORT);
    }
    
 
    /**
     * Fills go straight to the underlying access with no physical fallback.
     */
    @Override
    public void fillMemory(IExecutionContext execContext, IAddress address, long pattern, int iterations,
            int patternWidth, boolean verify, IWriteMemoryListener mwl) throws DebugException, MemoryException {
        memoryAccess.fillMemory(execContext, address, pattern, iterations, patternWidth, verify, mwl);        
    }

}
