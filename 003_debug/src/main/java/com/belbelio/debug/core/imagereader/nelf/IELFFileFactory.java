package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;

import java.io.File;
import java.util.List;

/**
 * Interface for a factory that provides access to ELF files specific to platform
 */
public interface IELFFileFactory
{
    /**
     * Parse the elf file, the factory will be responsible for construction and passing the correct dialect of the ELF representation parser down
     *      
    * @param elfFile
    *            the {@link File} to read
    * @param loadOffset
    *            user specified offset which is used to correct address space in elf files which could not be relocated
    * @param sectionInfo
    *            section information for the elf file, or null if the file's own section information is to be used
    * @param generateDataBlocks
    *            whether to generate data blocks or just parse the symbols
    * @return the elf file instance to represent this file data with respect to the specific platform
    * @throws DebugException
    */
   ELFFile getElfFile(File elfFile, IAddress loadOffset, List<IImageSectionRelocInformation> sectionInfo, boolean generateDataBlocks) throws DebugException;
}
