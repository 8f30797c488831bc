/*
 * Specialises the generic ELF symbol parser for ARM by supplying ARM-specific helpers: symbol
 * tables are processed by ARMElfSymbolProcessor and debug information by ARMDwarfParser. Both
 * helpers are built from the inFile and baseAddress fields the parser inherits, so they see the
 * image and base address the parser was set up with.
 */
package com.belbelio.debug.core.targetabstraction.arm.elf;

import com.belbelio.debug.core.imagereader.nelf.ELFSymbolParser;
import com.belbelio.debug.core.imagereader.nelf.IELFFileFactory;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfParser;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolProcessor;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.targetabstraction.arm.elf.dwarf.ARMDwarfParser;

import java.io.IOException;

public class ARMELFSymbolParser extends ELFSymbolParser
{

// ========================================================================
// Constructors
// ========================================================================
    
    protected ARMELFSymbolParser(IELFFileFactory elfFilefactory)
    {
       super( elfFilefactory );
    }

// ========================================================================
// Inherited methods
// ========================================================================

    @Override
    protected IElfSymbolProcessor getSymbolProcessor( IConnection connection, IElfFile elfFile, IElfSection symbolSection, IAddress loadAddress, IImageSymbol imageSymbol,
                                                      IScopeSymbol elfSymbolsSymbol ) throws DebugException
    {
        // The processor is given the parser's inFile and baseAddress in place of the elfFile and
        // loadAddress arguments; the connection, symbol section and both symbols pass through
        // unchanged.
        return new ARMElfSymbolProcessor( connection, inFile, baseAddress, symbolSection, imageSymbol, elfSymbolsSymbol );
    }
    
    @Override
    protected DwarfParser getDwarfParser() throws DebugException, IOException
    {
        // A new ARMDwarfParser is built on each call.
        return new ARMDwarfParser( inFile, baseAddress );
    }
}
