/*
 * Indexes an ELF image for the reader. initialise obtains an ELFFile from the factory and
 * registers it with the ELFImageReader. run then turns every program segment into a data block and
 * picks out the sections that occupy memory, passing both to the same reader. initialise must come
 * first, because run reads the inFile that initialise assigns. Failures in either step are
 * recorded through recordError rather than thrown, and run does nothing once errors exist.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.imagereader.AbstractIndexImageJob;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageSection;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.IJob;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.interfaces.image.elf.IElfSegment;
import com.belbelio.text.IMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ELFIndexImageJob extends AbstractIndexImageJob implements IJob
{
    /**
     * Per-section relocation details, passed to the factory together with file and loadOffset when
     * the file is opened.
     */
    private final List<IImageSectionRelocInformation> sectionInformation;
    private final File file;
    private final IELFFileFactory elfFactory;
    private final ELFImageReader imageReader;
    private final boolean strictElf;
    
    private ELFFile inFile;
    /**
     * Stays null unless the caller supplies an offset, and is given to the factory as it stands.
     */
    private IAddress loadOffset = null;
    
    public ELFIndexImageJob(File file, IELFFileFactory elfFactory, ELFImageReader reader, IAddress loadOffset, List<IImageSectionRelocInformation> sectionRelocInfo, boolean strictElf)
    {
        this.elfFactory = elfFactory;
        this.file = file;
        this.imageReader = reader;
        if (loadOffset != null) {
        	this.loadOffset = loadOffset;
        }
        this.sectionInformation = sectionRelocInfo;
        this.strictElf = strictElf;
    }

    public IMessage getJobName()
    {
        return Messages.INDEXING;
    }

    public long getLength()
    {
        // Both length and progress report -1, and the job keeps no count of its own.
        return -1;
    }

    public long getProgress()
    {
        return -1;
    }

    @Override
    public void initialise() throws DebugException
    {
        try
        {
            // If opening fails, the error is recorded and inFile stays unset; run checks hasErrors
            // before it uses inFile.
            inFile = elfFactory.getElfFile(file, loadOffset, sectionInformation, false);
            imageReader.setImageFile(inFile);
        }
        catch (ImageReaderException e)
        {
            recordError(e);
        }
    }

    public void run()
    {
        try
        {
            if (hasErrors())
            {
                return;
            }
            
            indexFile();

        }
        catch (IOException e)
        {
            recordError(e);
        }
    }

    private void indexFile() throws IOException
    {

        // Blocks are gathered in a set and handed to the reader in one call once every segment has
        // been seen.
        final Set<IDataBlock> dataBlockSet = new HashSet<IDataBlock>();
        
        IElfSegment[] segments = inFile.getSegments();
        for (int i = 0; i < segments.length; i++)
        {
        	long size;
        	// Strict mode spans the segment's whole memory image, which can exceed its file size
        	// where zero-filled space follows the file bytes; otherwise only bytes present in the
        	// file are covered. For example, filesz 0x100 and memsz 0x180 give a block of 0x180
        	// bytes in strict mode and 0x100 bytes otherwise.
        	if (strictElf){
        		size = segments[i].getSizeInMemory();
        	}else{
        		size = segments[i].getSizeInFile();
        	}
            // For ELFSegment this value already includes the segment's load offset, so blocks sit
            // at relocated addresses.
            long vaddr = segments[i].getVirtualAddress();
            ElfDataBlock block = new ElfDataBlock(vaddr, size, imageReader, segments[i]);
            dataBlockSet.add(block);
        }
        imageReader.setDataBlocks(dataBlockSet);
        
        List<IImageSection> sections = new ArrayList<IImageSection>();
        // Only sections that take up memory at run time pass this test, so symbol, string and
        // relocation tables never reach the reader.
        for (IElfSection i : inFile.getSections()) {
            long type = i.getType();
            // SHT_PROGBITS (1) or SHT_NOBITS (8) sections with the SHF_ALLOC (2) flag set
            if ((type == IElfSection.SHT_PROGBITS || type == 8)
                    && (i.getFlags() & IElfSection.SHF_ALLOC) == IElfSection.SHF_ALLOC)
                {
                sections.add(i);
            }
        }
        imageReader.setSections(sections);
    }

}
