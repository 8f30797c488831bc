package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

/**
 * Receives the entries of a symbol table from {@link ElfFileReader#processSymbolTable}.
 */
public interface IElfSymCallback
{
    /**
     * @param sym the entry
     * @param stringTable the table that holds the symbols' names
     * @param offset the entry's offset in the symbol table
     * @return whether to go on with the next entry
     */
    boolean proccess(Elf_Sym sym, IByteBuffer stringTable, long offset);
}
