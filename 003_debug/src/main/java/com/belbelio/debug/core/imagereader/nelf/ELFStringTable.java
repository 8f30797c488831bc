/*
 * Looks up zero-terminated strings by offset in one string-table buffer, which is either given
 * directly or read from a section's contents.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;

import java.io.IOException;

public class ELFStringTable
{
    private final IELFBuffer stringTable;

    public ELFStringTable(final IELFBuffer buffer)
    {
        this.stringTable = buffer;
    }

    public ELFStringTable(final IElfSection section) throws IOException, DebugException
    {
        this.stringTable = section.contents();
    }
    
    public String getString(long offset) throws IOException, ImageReaderException
    {
        // The offset is narrowed to int before the lookup.
        return stringTable.getZeroTerminatedString((int) offset);
    }
}
