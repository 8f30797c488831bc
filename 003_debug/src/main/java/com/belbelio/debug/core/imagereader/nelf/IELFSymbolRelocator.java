package com.belbelio.debug.core.imagereader.nelf;

/**
 * Provides relocation of elf files symbol addresses
 */
public interface IELFSymbolRelocator
{
    /**
     * Can a symbol be relocated relative to the specified section number?
     * 
     * @param sectionNumber the section to check
     * @return true if the symbol can be relocated in relation to the section. 
     */
    boolean canRelocateRelativeTo(long sectionNumber);
    
    /**
     * Relocate the unrelocated symbol address.
     *  
     * @param symbolValue the unrelocated symbol value
     * @param sectionNumber the number of the section the symbol resides in, the symbol will be offset relative to the base of the section
     * @return a relocated address value according to the sections and load address provided.
     */
    public long relocateSymbol(long symbolValue, long sectionNumber);
}
