/*
 * Serves image bytes, blocks and sections from an ELFFile attached after construction. The
 * constructor only registers an ELFIndexImageJob with this reader and the base address.
 * setImageFile, setDataBlocks and setSections fill the state that getData, getBlocks and
 * getSections read, so those getters need the setters first. Reads map a virtual address to a
 * loadable segment, take the file-backed bytes and zero-fill the rest.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.imagereader.AbstractJobsImageReader;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IImageSection;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfSegment;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.util.Unsigned;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ELFImageReader extends AbstractJobsImageReader implements IImageReader
{
	private ELFFile inFile;
	private Set<IDataBlock> dataBlockSet;
	private List<IImageSection> sections;

	public ELFImageReader(File file, IELFFileFactory factory, ImageProperties imageProperties, boolean strictElf) throws PropertyException,
	                                                                     DebugException
	{
		super(file, imageProperties);
	    addJob(new ELFIndexImageJob(file, 
				                    factory,
				                    this,
				                    getBaseAddress(),
				                    null,
				                    strictElf)); 
	}

	@Override
	public void close() throws IOException
	{
		// Does nothing when no file has been set.
		if (inFile != null)
		{
			inFile.close();
		}
	}

	@Override
	public Iterator<IDataBlock> getBlocks() throws IOException
	{
		return dataBlockSet.iterator();
	}

	/**
	 * Picks the first PT_LOAD or PT_DYNAMIC segment with a nonzero memory size whose virtual range
	 * holds offset, using unsigned comparison. An offset outside every such segment returns length
	 * zero bytes.
	 */
	@Override
	public byte[] getData(long offset, long length) throws IOException, ImageReaderException
	{
		if (length < 0)
			throw new IllegalArgumentException("length=" + length);
		
		for (IElfSegment segment : inFile.getSegments())
		{
			switch ((int)segment.getType()) {
				case IElfSegment.PT_LOAD:
				case IElfSegment.PT_DYNAMIC:
			        if (segment.getSizeInMemory() == 0)
			            continue;
			        
			        long segmentBase = segment.getVirtualAddress();
			        long segmentEnd = segmentBase + segment.getSizeInMemory();
		
			        if (Unsigned.lessEqLess(offset, segmentBase, segmentEnd - 1))
			        {
			        	return getData(offset, length, segment);
			        }
			        // This break leaves only the switch, so the loop moves on to the next segment.
			        break;
			}
		}

		return new byte[(int)length];
	}

	/**
	 * Reads only the file-backed part; bytes past sizeInFile stay zero. For example, a segment at
	 * 0x1000 with 0x100 file bytes, offset 0x10F0 and length 0x20 gives offsetInSegment 0xF0,
	 * reads 0x10 bytes, and leaves 16 trailing zeros.
	 */
	public byte[] getData(long offset, long length, IElfSegment segment) throws IOException, ImageReaderException
	{
		if (length < 0)
			throw new IllegalArgumentException("length=" + length);
		byte[] data = new byte[(int)length];

		long offsetInSegment = offset - segment.getVirtualAddress();
		long fileReadSize = length;
		if (Unsigned.greater64(length + offsetInSegment, segment.getSizeInFile()))
		{
			// An offset beyond the file-backed size reads nothing and returns all zeros.
			fileReadSize = Unsigned.greater64(offsetInSegment, segment.getSizeInFile()) ? 0
					: segment.getSizeInFile() - offsetInSegment;
		}


		if (fileReadSize != 0)
		{
			IELFBuffer buffer = inFile.getBuffer(segment.getOffset() + offsetInSegment, fileReadSize);
			byte[] fileData = new byte[(int)fileReadSize];
			buffer.get(fileData);
			System.arraycopy(fileData, 0, data, 0, fileData.length);
		}

		return data;
	}

	@Override
	public IAddress getExecutionStartAddress(IAddress baseAddress) throws IOException, ImageReaderException,
			AddressFormatException
	{
		return inFile.getExecutionAddress(baseAddress);
	}

	public void setDataBlocks(Set<IDataBlock> blocks)
	{
		this.dataBlockSet = blocks;
	}

	public void setSections(List<IImageSection> sections)
	{
		this.sections = sections;
	}
	
	public void setImageFile(ELFFile imageFile) {
		
		// One file per reader: a second call throws IllegalStateException.
		if (inFile != null)
			throw new IllegalStateException("Elf file already set");
			
		inFile = imageFile;
	}

	@Override
	public
	void cleanup()
		throws IOException
	{
		// Cleanup is the same as close.
		close();
	}

	@Override
	public List<IImageSection> getSections()
	{
		return sections;
	}
		

}
