package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.flashprogrammer.data.FileDataSource;
import com.belbelio.debug.flashprogrammer.data.IDataSource;
import com.belbelio.debug.flashprogrammer.data.PaddedDataSource;
import com.belbelio.imagereaders.UnrecognisedFileFormatException;
import com.belbelio.imagereaders.elf.ElfFileReader;
import com.belbelio.imagereaders.elf.Elf_Phdr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Image reader for ELF files.
 * 
 */
public class ElfImageReader implements IImageReader
{
    /** ELF file. */
    private final File mFile;

    /** ELF file reading support. */
    private final ElfFileReader mElfFileReader;

    /** Image load regions. */
    private List<ILoadRegion> mLoadRegions = Collections.emptyList();

    /**
     * Constructs a new instance.
     * 
     * @param imageFile the ELF image file.
     * @throws FlashProgrammerException if an error occurs accessing or decoding
     *             the ELF file.
     */
    ElfImageReader(File imageFile) throws FlashProgrammerException
    {
        // Open ELF file
        try
        {
            // Assigned before parseElf because the segment data sources read from mFile.
            mFile = imageFile;
            mElfFileReader = new ElfFileReader(imageFile);
            boolean parsed = false;
            try
            {
                parseElf();
                parsed = true;
            }
            finally
            {
                if (!parsed)
                {
                    close();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught before it
            // to get the more specific message.
            throw new FlashProgrammerException(Messages.FILE_NOT_FOUND.format(imageFile.getAbsolutePath()), e);
        }
        catch (UnrecognisedFileFormatException e)
        {
            throw new FlashProgrammerException(Messages.NOT_AN_ELF_FILE.format(imageFile.getAbsolutePath()), e);
        }
        catch (IOException e)
        {
            throw new FlashProgrammerException(Messages.FILE_IO_FAILED.format(imageFile.getAbsolutePath()), e);
        }
    }

    @Override
    public void close()
    {
        // Regions are closed before the ELF reader. Reader close failures are dropped, so close
        // never throws.
        for (ILoadRegion region : mLoadRegions)
        {
            region.close();
        }

        try
        {
            mElfFileReader.close();
        }
        catch (IOException e)
        {
            // Ignore
        }
    }

    @Override
    public List<ILoadRegion> getLoadRegions()
    {
        return mLoadRegions;
    }

    /**
     * Identifies the initialised runtime sections in the ELF file.
     * 
     * @throws IOException if an error occurs while decoding the ELF file.
     * @throws FlashProgrammerException if an error occurs while decoding the ELF
     *             file.
     */
    private void parseElf() throws IOException, FlashProgrammerException
    {
        List<ILoadRegion> loadRegions = new ArrayList<ILoadRegion>();
        // Published before any region is created so close() releases the regions made so far if
        // parsing throws.
        mLoadRegions = loadRegions;
        List<Elf_Phdr> programHeaders = mElfFileReader.readProgramHeaders();

        // Reprocess each header and create a load region for any segment which
        // is required at runtime.
        for (Elf_Phdr pHdr : programHeaders)
        {
            // Only consider the segments which are required at runtime.
            if (pHdr.p_type == 1l // PT_LOAD
                    && pHdr.p_filesz > 0)
            {
                // Access ELF file segment as a data source
                IDataSource source = new FileDataSource(mFile, pHdr.p_offset, pHdr.p_filesz);

                // Pad the segment
                if (pHdr.p_filesz < pHdr.p_memsz)
                {
                    // Extends the data to the in-memory size. For example, p_filesz 0x100 and
                    // p_memsz 0x180 gives a source of 0x180 bytes.
                    source = new PaddedDataSource(source, pHdr.p_memsz);
                }

                // Record region and move to next segment
                LoadRegion s = new LoadRegion(pHdr.p_paddr, source);
                loadRegions.add(s);
            }
        }
    }
}
