/*
 * Opens an ELF image as an ARM image. checkSupported rejects any header whose machine type is not
 * EM_ARM, and getExecutionAddress honours the ARM header flag that marks an entry point. Each
 * constructor lets ELFFile do the loading and then creates an ARMElfRelocator bound to this file,
 * which getRelocator hands out for applying ARM relocations.
 */
package com.belbelio.debug.core.targetabstraction.arm.elf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.ELFFile;
import com.belbelio.debug.core.imagereader.nelf.IElfRelocator;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IElfHeader;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ARMELFFile extends ELFFile
{

// ========================================================================
// Data members
// ========================================================================
    
    private ARMElfRelocator relocator;
    
// ========================================================================
// Constructors
// ========================================================================
    
    public ARMELFFile( File inFile, IAddress loadOffset, List<IImageSectionRelocInformation> sectionInformation, boolean warmup ) throws IOException, DebugException
    {
        super( inFile, loadOffset, sectionInformation, warmup );
        
        // The relocator keeps this file so it can resolve symbols through its reader and symbol
        // relocator.
        this.relocator = new ARMElfRelocator( this );
    }

    public ARMELFFile( File inFile, IAddress baseAddress, List<IImageSectionRelocInformation> rdiSections ) throws IOException, DebugException
    {
        super( inFile, baseAddress, rdiSections );
        
        this.relocator =  new ARMElfRelocator( this );
    }

// ========================================================================
// Inherited methods
// ========================================================================
    
    @Override
    public IAddress getExecutionAddress( IAddress baseAddress ) throws AddressFormatException
    {
        long flags = ehdr.getFlags();
        
        final long EF_ARM_HASENTRY       = 0x00000002;
        
        // With the flag set the entry is taken relative to the base, so base 0x8000 and entry
        // 0x100 give 0x8100; without it ELFFile's own rule applies.
        if ((flags & EF_ARM_HASENTRY) != 0)
        {
            return baseAddress.addOffset( ehdr.getEntry() );
        } 
        else
        {
            return super.getExecutionAddress(baseAddress);
        }
    }
    
    @Override
    public IElfRelocator getRelocator()
    {
        return relocator;
    }
    
    @Override
    protected void checkSupported( IElfHeader ehdr, File inFile ) throws ImageReaderException
    {
        if( ehdr.getMachine() != IElfHeader.EM_ARM )
        {
            // A non-ARM machine type fails loading with an ImageReaderException naming the file.
            throw new ImageReaderException( Messages.NOT_ARM_ELF_FILE.format( inFile.toString() ) );
        }
    }
    
}
