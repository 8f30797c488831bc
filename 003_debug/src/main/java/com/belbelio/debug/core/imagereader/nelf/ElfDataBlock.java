/*
 * Serves bytes from one segment of an ELF image as a data block: getData checks the requested
 * window against the block's length, then asks the image reader for the bytes at the block's
 * address plus the offset within that segment.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.imagereader.DataBlock;
import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IElfSegment;

import java.io.IOException;

public class ElfDataBlock extends DataBlock implements IDataBlock
{

    protected final IElfSegment segment;
    /**
     * Same object as the superclass source, kept with its ELF type so the segment-aware read is
     * reachable.
     */
    private ELFImageReader elfSource;

    /**
     * Constructs an instance in the context of a particular reader
     * 
     * @param address
     *            address local to the reader
     * @param length
     * @param source
     * @param segment
     */
    public ElfDataBlock(long address, long length, ELFImageReader source, IElfSegment segment)
    {
        super(address, length, source);
        this.segment = segment;
        elfSource = source;
    }
    
    @Override
    public byte[] getData(long offset, long length) throws IOException
    {
        if (offset < 0)
            throw new IllegalArgumentException();
        if (length < 0)
            throw new IllegalArgumentException();
        // Example: block length 16, offset 10, length 8 gives 18 > 16 and is rejected.
        if (offset+length > this.length)
            throw new IllegalArgumentException();

        try
        {
        	return elfSource.getData(this.address+offset, length, this.segment);
        }
        catch (ImageReaderException e)
        {
            // Reader failures are rethrown as the IOException this method declares.
            throw new IOException(e.getMessage(), e);
        }
    }
}
