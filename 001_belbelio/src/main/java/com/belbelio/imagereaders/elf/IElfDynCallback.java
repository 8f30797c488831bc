package com.belbelio.imagereaders.elf;

/**
 * Receives the entries of a dynamic section or segment from {@link ElfFileReader}.
 */
public interface IElfDynCallback
{
    /**
     * @param entry the entry
     * @param offset the entry's offset in the section or segment
     * @return whether to go on with the next entry
     */
    boolean process(Elf_Dyn entry, long offset);
}
