/*
 * Applies ARM relocation entries to ELF section data in place. Each entry's info word is split
 * into a type in the low 8 bits and a symbol index in the upper bits. Only the no-op type and the
 * 32-bit absolute type are handled; any other type is logged at debug level and leaves the data
 * untouched. Symbols are resolved through the owning ELFFile's reader and symbol relocator.
 */
package com.belbelio.debug.core.targetabstraction.arm.elf;

import com.belbelio.debug.core.imagereader.nelf.ELFFile;
import com.belbelio.debug.core.imagereader.nelf.ELFSection;
import com.belbelio.debug.core.imagereader.nelf.IElfRelocator;
import com.belbelio.debug.core.imagereader.nelf.InternalELFSymbol;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.imagereaders.elf.Elf_Sym;
import com.belbelio.util.HexNumberHelper;

import java.io.IOException;

/**
 * Performs ELF relocations for ARM ELF files.
 */
public class ARMElfRelocator implements IElfRelocator
{

// ========================================================================
// Static data members
// ========================================================================
    
    private static Log log = LogFactory.getLog( ARMElfRelocator.class );
    
// ========================================================================
// Data members
// ========================================================================
    
    private final ELFFile elfFile;
    
// ========================================================================
// Constructors
// ========================================================================
    
    public ARMElfRelocator( ELFFile elfFile )
    {
        this.elfFile = elfFile;
    }
    
// ========================================================================
// Inherited methods
// ========================================================================
    
    @Override
    public void applyRelocation( IElfSection symbolTableSection, IELFBuffer buffer, long offset, long info, long addend ) throws DebugException, IOException
    {
        buffer.position( (int)offset );
        
        switch( getType( info ) )
        {
        case ELFFileARM.R_ARM_NONE:
            // No action
            break;
            
        case ELFFileARM.R_ARM_ABS32:
            InternalELFSymbol sym = getSymbol(symbolTableSection, this.getSymbolIndex(info));

            // The stored word acts as an extra addend, so a stored 0x10, a symbol value of 0x8000
            // and an addend of 4 give 0x8014; the position is then reset to offset so the result
            // overwrites the same word.
            long val = (long)(buffer.getInt()) + sym.getValue() + addend;
            buffer.position((int)offset);
            
            if( sym.isUnrelocated() )
            {
                // When the symbol itself is still unrelocated, the word is poisoned instead of
                // written.
                buffer.poison();
            }
            else
            {
                // The sum is truncated to its low 32 bits when stored.
                buffer.putInt((int)val);
            }
            
            break;
        
        default:
            log.debug( "Relocation " + HexNumberHelper.longToHexString( getType(info) ) + " encountered and is currently not implemented" );
        }    
    }
    
    private InternalELFSymbol getSymbol(IElfSection symbolTableSection, int index) throws IOException, DebugException
    {
        IELFBuffer buffer = symbolTableSection.contents();
        
        // Moves the table buffer to the entry's byte offset, which is the entry size times the
        // index.
        buffer.position( (int)symbolTableSection.getEntrySize() * index );
        
        Elf_Sym sym = elfFile.getReader().getSymbol( ((ELFSection)symbolTableSection).getHeader(), index );
        
        return new InternalELFSymbol( elfFile.getSymbolRelocator(), sym, false );
    }
    
// ========================================================================
// Private methods
// ========================================================================
    
    private int getType( long info )
    {
        // The type is the low byte, so info 0x0503 gives type 3.
        return (int)(info & 0xffL);
    }

    private int getSymbolIndex( long info )
    {
        // The unsigned shift drops the type byte, so info 0x0503 gives symbol index 5.
        return (int)(info >>> 8);
    }

}
