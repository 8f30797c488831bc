package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolTable;
import com.belbelio.debug.core.interfaces.image.elf.IInternalElfSymbol;

import java.io.IOException;

/**
 * An Elf implementation of IElfSymbolTable
 */
public class ELFSymbolTable implements IElfSymbolTable
{
    /**
     * The number of symbols in the table
     */
    private final int symbolCount;
    
    /**
     * A string table for resolving symbol names
     */
    private ELFStringTable stringTable;

    /**
     * Construct a new table
     * 
     * @param symbolCount the number of symbols in the table.
     */
    public ELFSymbolTable(int symbolCount)
    {
        this.symbolCount = symbolCount;
    }

    @Override
    public void setStringTable(IELFBuffer table)
    {
        // This must be called before getSymbolName, because stringTable is null until then.
        stringTable = new ELFStringTable(table);
    }

    /**
     * Resolves the symbol's name from the string table.
     * 
     * {@inheritDoc}
     */
    @Override
    public String getSymbolName(IInternalElfSymbol elfSymbol) throws ImageReaderException
    {
        try
        {
            // An IOException from the string table is rethrown as an ImageReaderException, with
            // the original kept as its cause.
            return stringTable.getString(elfSymbol.getName());
        }
        catch (IOException ex)
        {
            throw new ImageReaderException(Messages.FAILED_READING_FROM_FILE, ex);
        }
    }

    /**
     * @return true if the table has no symbols
     */
    public boolean isEmpty()
    {
        // This depends only on the count given at construction, not on whether any names can be
        // read.
        if(symbolCount == 0)
        {
            return true;
        }
        
        return false;
    }
}
