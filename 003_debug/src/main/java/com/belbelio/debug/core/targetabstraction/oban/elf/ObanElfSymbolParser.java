/*
 * Adapts the inherited ELF symbol parser to Oban images by replacing two collaborators. Symbol
 * tables go to an ObanElfSymbolProcessor, which recognises the Oban mapping symbols. DWARF data
 * goes to an ObanDwarfParser, which supplies Oban stack-unwinding rules. The inherited parser
 * reaches both through these overridden hooks.
 */
package com.belbelio.debug.core.targetabstraction.oban.elf;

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
import com.belbelio.debug.core.targetabstraction.oban.elf.dwarf.ObanDwarfParser;

import java.io.IOException;

/**
 * This class is to be used in parsing the symbols from an ELF image- using DWARF (if present) and
 * normal symbol processing.
 *
 */
public class ObanElfSymbolParser extends ELFSymbolParser
{
	/**
	 * Created by ObanElfHandlerFactory.getSymbolParser, which passes itself as the file factory.
	 */
	protected ObanElfSymbolParser(IELFFileFactory factory)
	{
		super(factory);
	}

	@Override
	protected IElfSymbolProcessor getSymbolProcessor(IConnection connection, IElfFile elfFile, IElfSection symtabSection,
			IAddress baseAddress, IImageSymbol imageSymbol,
			IScopeSymbol elfSymbolsImageSymbol) throws DebugException
	{
		// The section and address arguments are reordered to match the processor's constructor.
		return new ObanElfSymbolProcessor(connection, elfFile, baseAddress, symtabSection,
				imageSymbol, elfSymbolsImageSymbol);
	}

	@Override
	protected DwarfParser getDwarfParser() throws DebugException, IOException
	{
		// Uses the inherited inFile and baseAddress fields as they stand when this hook is called.
		return new ObanDwarfParser(inFile, baseAddress);
	}
}
