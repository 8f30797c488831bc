/*
 * Tells the inherited ARM symbol processor which symbols are mapping symbols, and turns each one
 * into a mapping entry. "$d" marks data and "$x" marks A64 code. The table passed to the super
 * constructor maps entry kind 1 to DATA and kind 2 to A64, and leaves slot 0 null. Each entry is
 * appended to the inherited mappingEntries list at baseAddress plus the symbol's value.
 */
package com.belbelio.debug.core.targetabstraction.oban.elf;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolProcessor;
import com.belbelio.debug.core.interfaces.image.elf.IInternalElfSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.targetabstraction.arm.elf.ARMElfSymbolProcessor;

public class ObanElfSymbolProcessor extends ARMElfSymbolProcessor implements IElfSymbolProcessor
{
	/**
	 * DATA and OBAN are indexes into OBAN_INST_SETS_MAP, so changing either value requires the
	 * table to change with it.
	 */
	private static final int DATA = 1;
	private static final int OBAN = 2;

	private static final IInstructionSet[] OBAN_INST_SETS_MAP;

	static
	{
		// Three slots cover index 0 and the two kinds.
		OBAN_INST_SETS_MAP = new IInstructionSet[3];
		
		// No mapping symbol
		OBAN_INST_SETS_MAP[0] = null;
		//	d - Data
		OBAN_INST_SETS_MAP[DATA] = ARMInstructionSets.DATA;
		//	x - OBAN
		OBAN_INST_SETS_MAP[OBAN] = ARMInstructionSets.A64;
	}

	public ObanElfSymbolProcessor(IConnection conn, IElfFile inFile, IAddress baseAddress,
			IElfSection section, IImageSymbol basicTypeContainer, IScopeSymbol scopeSymbol)
	throws DebugException
	{
		super(conn, inFile, baseAddress, section, basicTypeContainer, scopeSymbol,
			OBAN_INST_SETS_MAP);
	}

	@Override
	protected boolean isMappingSymbolName(String symbolName)
	{
		// Only the first two characters are checked, so "$d.1" also counts, while a lone "$" fails
		// the length test.
		if (symbolName.length() > 1 && symbolName.charAt(0) == '$')
		{
			switch (symbolName.charAt(1))
			{
			//	d - Data
			case 'd':
			//	x - OBAN
			case 'x':
			{
				return true;
			}
			}
		}
		return false;
	}

	@Override
	protected void processMappingSymbol(IInternalElfSymbol elfSymbol, String symbolName) throws DebugException
	{
		// charAt(1) needs at least two characters, so names are expected to have already passed
		// isMappingSymbolName.
		switch (symbolName.charAt(1))
		{
			//	d - Data
			case 'd':
			{
				IElfSection[] sections = inFile.getSections();
				// A data entry is added only when this index falls inside the section array and
				// that section is allocated; otherwise the symbol is silently dropped.
				int sectionHeaderIndex = elfSymbol.getSectionHeaderIndex();

				// Check the index is valid and the section is valid
				if (sectionHeaderIndex < sections.length)
				{
					IElfSection section = sections[sectionHeaderIndex];

					// Only sections with the alloc flag (0x2) set
					if ((section.getFlags() & IElfSection.SHF_ALLOC) != 0L)
					{
						// The entry address is the base plus the symbol value; for example, base
						// 0x80000 and value 0x40 give 0x80040.
						MappingEntry mappingEntry =
							new MappingEntry(baseAddress.addOffset(elfSymbol.getValue()), DATA, inFile.getByteOrder());
						mappingEntries.add(mappingEntry);
					}
				}
				break;
			}
			//	x - OBAN
			case 'x':
			{
				// Code entries are added without the section checks that data entries get.
				MappingEntry mappingEntry =
						new MappingEntry(baseAddress.addOffset(elfSymbol.getValue()), OBAN, inFile.getByteOrder());
					mappingEntries.add(mappingEntry);
					break;
			}
		}
	}
}
