package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides relocation of elf files symbol addresses
 */
public class ELFSymbolRelocator implements IELFSymbolRelocator
{
    /** log */
    protected Log log = LogFactory.getLog(ELFSymbolRelocator.class);

    /**
     * All of the section offsets for this elf file based on the section number.
     */
    private final Map<Long, Long> sectionOffsets = new HashMap<>();
    
    /**
     * The load offset to apply to all symbols
     */
    private final IAddress loadAddress;
    
    /**
     * Construct a relocator for an Elf file.
     * 
     * @param elfFile the Elf file.
     * @param sectionInformation the section offsets for relocation, keyed on section number.
     * @param loadAddress the load address applied to every relocated symbol. If this value is null,
     *         only the section offsets are applied.
     * 
     * @throws DebugException
     */
    public ELFSymbolRelocator(IElfFile elfFile, Map<Long, Long> sectionInformation, IAddress loadAddress) throws DebugException
    {
        // The map is copied, so later changes to the caller's map do not affect this relocator. A
        // null map throws NullPointerException.
        this.sectionOffsets.putAll(sectionInformation);
        this.loadAddress = loadAddress;
    }
    
    @Override
    public boolean canRelocateRelativeTo(long sectionNumber)
    {
        // Section 0 is always accepted, even though relocateSymbol adds no section offset for it
        // unless the map contains 0.
        if (sectionNumber == 0 || sectionOffsets.containsKey(sectionNumber))
        {
            return true;
        }
        return false;
    }
    
    @Override
    public long relocateSymbol(long symbolValue, long sectionNumber)
    {
        // The section offset is added first, then the load address. For example, a value of 0x40
        // with section offset 0x1000 and load address 0x80000 gives 0x81040.
        Long relocationOffset = sectionOffsets.get(sectionNumber);
                
        if (relocationOffset != null)
        {
            symbolValue += relocationOffset;
        }
        
        if (loadAddress != null)
        {
            symbolValue = loadAddress.addOffset(symbolValue).getAddress();
        }
        
        return symbolValue;        
    }
}
