/*
 * Reads ELF images as the base ELFFile does, but rejects any file whose header machine field is
 * not 183 and hands out a relocator of its own. Both constructors pass their arguments straight to
 * the matching base constructor and only then build the relocator around the finished file, so
 * getRelocator returns that one instance each time.
 */
package com.belbelio.debug.core.targetabstraction.oban.elf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.ELFFile;
import com.belbelio.debug.core.imagereader.nelf.IElfRelocator;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IElfHeader;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * ELF file accepted only for machine type 183 (A64), with an Oban relocator.
 */
public class ObanElfFile extends ELFFile
{
    private final ObanElfRelocator relocator;

    public ObanElfFile(File inFile, IAddress loadOffset, List<IImageSectionRelocInformation> sectionInformation, boolean warmup)
            throws IOException, DebugException
    {
        super(inFile, loadOffset, sectionInformation, warmup);
        this.relocator = new ObanElfRelocator(this);
    }

    public ObanElfFile(File inFile, IAddress baseAddress, List<IImageSectionRelocInformation> rdiSections)
            throws IOException, DebugException
    {
        super(inFile, baseAddress, rdiSections);
        this.relocator = new ObanElfRelocator(this);
    }

    @Override
    public IElfRelocator getRelocator()
    {
        return relocator;
    }

    /**
     * Overrides the base check: 183 is the only accepted machine value, and any other value raises
     * an ImageReaderException whose message names the file.
     */
    @Override
    protected void checkSupported(IElfHeader ehdr, File inFile) throws ImageReaderException
    {
        // 183 is EM_AARCH64
        if (ehdr.getMachine() != 183)
        {
            throw new ImageReaderException(Messages.NOT_ARM_ELF_FILE.format(inFile.toString()));
        }
    }
}
