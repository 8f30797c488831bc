/*
 * Reads the DWARF .debug_info and .debug_types sections and turns each debugging information entry
 * into a symbol with properties. parseDebugInfo and parseDebugTypes walk a section one unit at a
 * time. For each unit they read the length header, check the version, load the abbreviation table
 * (cached by offset), build a range parser and a HeaderInfo, and pass the unit to an abstract
 * table parser in a subclass. Subclasses call readTag, which decodes each entry's attribute values
 * through parseForm, and processDebuggingInformationEntry, which builds the symbol in
 * processAttributes and then applies tag-specific handling. State shared across units includes the
 * integer base types looked up at the start of each parse, the .debug_str string cache, the
 * constant-expression map and the per-unit range parser.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.info;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.symbols.ScopedSymbolContext;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBufferExpressionDescription;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfException;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfLocationDescription;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfLocationListEntry;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfMemberLocationDescription;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfParser;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfRangeTableParser;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfSection;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfUseLocationDescription;
import com.belbelio.debug.core.imagereader.nelf.dwarf.line.LineTable;
import com.belbelio.debug.core.imagereader.nelf.dwarf.symbols.DwarfSymbolFactory;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfAddressValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfBlockAndExpressionValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfBlockValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfConstantAndOffsetValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfConstantValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfExpressionValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfFlagValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfReferenceValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfSectionOffsetValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfSignatureReferenceValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfSignedConstantValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfStringValue;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationProvider;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.symbols.Access;
import com.belbelio.debug.core.interfaces.symbols.ArrayOrdering;
import com.belbelio.debug.core.interfaces.symbols.CallingConvention;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IMacroImageTable;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUseLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IdentifierCase;
import com.belbelio.debug.core.interfaces.symbols.Inlined;
import com.belbelio.debug.core.interfaces.symbols.Language;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.symbols.Virtuality;
import com.belbelio.debug.core.interfaces.symbols.Visibility;
import com.belbelio.debug.core.interfaces.symbols.properties.ILanguageProperty;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.io.Paths;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Interner;
import com.belbelio.util.Tuple;
import com.belbelio.util.tree.BulkAllocationRedBlackTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for .debug_info / .debug_types DIE (Dwarf Information Entry) tag parsers.
 */
public abstract class DwarfTagParser {

	/**
	 * Logger for debug output about ignored tags, unprocessed attributes and the symbols made. It
	 * is protected so subclasses log through the same instance.
	 */
	protected Log log = LogFactory.getLog(DwarfTagParser.class);

	/**
	 * Makes compilation directory strings repeated across compile units share one String instance.
	 * setCompilationDirectoryProperty applies it before storing the directory.
	 */
	private final Interner<String> compilationDirectoryInterner = new Interner<String>();
	/**
	 * Producer strings repeat across compile units, so setProducerProperty interns them here and
	 * every unit parsed by this instance shares one copy.
	 */
	private final Interner<String> producerInterner = new Interner<String>();
	
	/**
	 * Parser that this tag parser is part of
	 */
	protected final DwarfParser parser;
	
	/**
	 * DWARF sections keyed by section name, such as ".debug_info", ".debug_abbrev", ".debug_str",
	 * ".debug_ranges" and ".debug_types". A missing .debug_info, .debug_types, .debug_abbrev or
	 * .debug_str makes the code that reads it skip that work instead of failing.
	 */
	private final Map<String, DwarfSection> dwarfSections;
	
	/**
	 * Parsed abbreviation tables keyed by byte offset in .debug_abbrev, filled by
	 * parseAbbreviationTable. Units that name the same offset reuse one table. Each inner map goes
	 * from abbreviation code to Abbreviation.
	 */
	private final Map<Integer, Map<Integer, Abbreviation>> abbreviationTables = new HashMap<Integer, Map<Integer, Abbreviation>>();
	
	/**
	 * Range list reader for the unit being parsed. parseDebugInfo and parseDebugTypes replace it
	 * for each unit with that unit's address size. processAttributes reads it, so it belongs to
	 * whichever unit was set up most recently.
	 */
	private DwarfRangeTableParser rangeParser;
	
	/**
	 * Image base address. Location expressions and location lists use it as their base, and it is
	 * the fallback when no enclosing compile unit supplies a base address.
	 */
	private final IAddress baseAddress;
	/**
	 * Derived in the constructor from baseAddress's own address space. processCompileUnit measures
	 * address-form stmt_list and macro_info values against it, which turns them into plain section
	 * offsets.
	 */
	private final IAddress zeroAddress; // zero address of the address space, used with offsetFrom()
	/**
	 * Supplies the symbol table used for base-type lookups and the execution context used to read
	 * constant sizes. It is also the context passed to SymbolUtil when symbol sizes and addresses
	 * are computed.
	 */
	private final ScopedSymbolContext symbolContext;
	/**
	 * Register-aware callback handed to every DwarfLocationDescription, location list and
	 * expression description built here. It is created once in the constructor from the parser's
	 * register name provider.
	 */
	private final DwarfParserExpressionCallback callback;
	/**
	 * When true, a form code missing from the DWARF 2/3 table in parseForm falls through to the
	 * DWARF 4 table instead of raising DwarfException at once.
	 */
	private final boolean attemptDwarf4FormsIfUnknown;
	
	/**
	 * Signed and unsigned integer base types of 8, 16, 32 and 64 bits, found by their C names in
	 * initInternalTypeSymbols. setConstantLocationAndType picks one of them to type a constant
	 * that has no type of its own.
	 */
	private ITypeSymbol charSymbol = null;
	private ITypeSymbol shortSymbol = null;
	private ITypeSymbol intSymbol = null;
	private ITypeSymbol longlongSymbol = null;
	private ITypeSymbol unsignedCharSymbol = null;
	private ITypeSymbol unsignedShortSymbol = null;
	private ITypeSymbol unsignedIntSymbol = null;
	private ITypeSymbol unsignedLonglongSymbol = null;
	/**
	 * Unspecified "void" type. processModifierType gives it to modifier, typedef and pointer
	 * entries that lack DW_AT_type. It is protected so subclasses can use the same instance.
	 */
	protected ITypeSymbol voidSymbol = null;
	
	/**
	 * Creates the concrete symbol objects. processAttributes passes it the parent, the symbol
	 * kind, the computed address ranges and the raw attribute values.
	 */
	private DwarfSymbolFactory factory;
	
	/**
	 * Strings read from .debug_str, keyed by their offset in that section. Entries that point at
	 * the same string reuse one read instead of seeking and decoding it again.
	 */
	private final BulkAllocationRedBlackTree<String> stringCache = new BulkAllocationRedBlackTree<String>();
	
	/**
	 * Integer expression descriptions keyed by their value, filled by getConstvalue. Equal bounds,
	 * sizes and offsets across all symbols share one description object.
	 */
	public Map<Long, IExpressionDescription> constsMap = new HashMap<Long, IExpressionDescription>();
	
	/**
	 * Stores the collaborators and derives zeroAddress and the expression callback from them.
	 * baseAddress and parser are dereferenced here, so neither may be null.
	 */
	public DwarfTagParser(DwarfParser parser, ScopedSymbolContext symbolContext,
				Map<String, DwarfSection> dwarfSections, DwarfSymbolFactory factory, IAddress baseAddress, boolean attemptDwarf4FormsIfUnknown) {
		this.parser = parser;
		this.dwarfSections = dwarfSections;
		this.factory = factory;
		this.baseAddress = baseAddress;
		zeroAddress = baseAddress.getAddressSpace().getZeroAddress();
		// One callback serves every expression built by this parser, so register names resolve the
		// same way everywhere.
		callback = new DwarfParserExpressionCallback(parser.getRegisterNameProvider());
		this.symbolContext = symbolContext;
		this.attemptDwarf4FormsIfUnknown = attemptDwarf4FormsIfUnknown;
	}
	
	/**
	 * Parse an entire .debug_info DWARF section, producing information entry (DIE) symbols.
	 * 
	 * @param parentSymbol symbol table to add symbols into
	 * @param sourceLocationTable source location table to fill in
	 * @param monitor progress tracking
	 * @param doDemandLoading should we demand load?
	 * @param macroImageTable macros
	 * @throws DebugException couldn't access non-file information
	 * @throws IOException DWARF data is corrupted/missing.
	 */
	public void parseDebugInfo(IScopeSymbol parentSymbol, ISourceLocationTable sourceLocationTable,
							   IUpdatableProgressMonitor monitor, boolean doDemandLoading, IMacroImageTable macroImageTable)
									throws DebugException, IOException {
		// .debug_info
		DwarfBuffer debugInfo = dwarfSections.get(".debug_info");
		// Base types are looked up before any unit is read, so constants found in this run can be
		// typed. The lookup runs even when the section is absent and replaces results from any
		// earlier parse.
		initInternalTypeSymbols(symbolContext.getSymbolTable());
		
		if (debugInfo != null) {
			int startOffset = 0;
			
			// Parsing always starts at the beginning of the section, whatever position the buffer
			// held before.
			debugInfo.position(startOffset);
			
			// Progress is counted in bytes. The monitor starts with the section's remaining size,
			// and each unit reports its end offset once it has been parsed.
			monitor.start(debugInfo.remaining());
			
			try {
				// May be null when the image has no .debug_ranges. It is given unchanged to each
				// unit's range parser.
				DwarfBuffer ranges = dwarfSections.get(".debug_ranges");

				// Units sit back to back and are read until the section is exhausted or the
				// monitor is cancelled. Cancellation is only checked between units, never in the
				// middle of one.
				while (debugInfo.hasMore() && !monitor.isCancelled()) {
					UnitHeader unitHeader = new UnitHeader();
					
					// Offset of the unit header, taken before the length field is read. parseForm
					// adds it to unit-relative references (ref1 to ref_udata) to turn them into
					// section offsets.
					unitHeader.startOffset = debugInfo.position();
					// header length, 4 or 12 bytes for 64-bit DWARF
					Tuple<Boolean, Long> headerLength = debugInfo.readLength();
					// tb is the unit length, which counts only the bytes after the length field.
					// ta tells whether the 64-bit format is in use and is passed on as the
					// 4-or-8-byte switch for offsets.
					Long tupleB = headerLength.tb;
					
					// Position just past the length field, where the unit body begins, recorded
					// for use by the subclass.
					unitHeader.seekAdjustment = debugInfo.position();
					
					startOffset = debugInfo.position();
					// For example, a 32-bit unit at offset 0 with length 0x40 has its body start
					// at 4 and end at 0x44, where the next unit header begins.
					long endOffset = startOffset + tupleB.longValue();
					
					// read the unit as its own block
					DwarfBuffer section = debugInfo.readBlock(tupleB);
					
					// version, 2, 3 or 4
					unitHeader.version = section.read2UnsignedBytes();
					
					// Only versions 2, 3 and 4 are accepted. Any other version aborts the whole
					// parse with a DwarfException that reports the body offset and the version
					// found.
					switch (unitHeader.version) {
						case 2:
						case 3:
						case 4:
							break;
						default:
							throw new DwarfException(Messages.DWARF_INVALID_INFO_VERSION.format(".debug_info", startOffset, unitHeader.version));
					}

					// offset into .debug_abbrev
					long debugAbbrevOffset = section.read4Or8UnsignedBytes(headerLength.ta.booleanValue());
					
					// address size in bytes
					unitHeader.addressSizeInBytes = section.readUnsignedByte();
					
					// Fetched from the cache, or parsed and cached, so units sharing an
					// abbreviation table reuse one map.
					Map<Integer, Abbreviation> abbreviationTable = this.parseAbbreviationTable((int)debugAbbrevOffset);
					
					// A fresh range parser for each unit, because range list entries are as wide
					// as this unit's addresses.
					rangeParser = new DwarfRangeTableParser(ranges, unitHeader.addressSizeInBytes);
					
					// HeaderInfo bundles the unit buffer, header, abbreviation table and output
					// tables. Its line table starts null and is only supplied once the compile
					// unit entry has been processed.
					HeaderInfo headerInfo = new HeaderInfo(section, unitHeader,
					                                       monitor, abbreviationTable,
					                                       sourceLocationTable, null,
					                                       macroImageTable, headerLength.ta.booleanValue());
					
					// The subclass walks the entries inside the unit's own buffer, so reads cannot
					// run past the unit's end.
					this.parseDebugInfoTable(parentSymbol, startOffset, section, headerInfo, doDemandLoading);
					
					monitor.completed(endOffset);
					
					// Seeking to endOffset skips any bytes the subclass left unread, which keeps
					// the next header aligned.
					debugInfo.position((int)endOffset);
				}
			} finally {
				// The monitor is closed even when parsing throws.
				monitor.done();
			}
			
			// Cancellation is reported as an exception after the monitor closes, so callers can
			// tell a partial symbol table from a complete one.
			if (monitor.isCancelled()) {
				throw new OperationCancelledException();
			}
		}
	}
	
	/**
	 * Parse an entire .debug_types DWARF section, producing information entry (DIE) symbols.
	 * 
	 * @param parentSymbol symbol table to add symbols into
	 * @param sourceLocationTable source location table to fill in
	 * @param monitor progress tracking
	 * @param doDemandLoading should we demand load?
	 * @param macroTable The macro info already found
	 * @throws DebugException couldn't access non-file information
	 * @throws IOException DWARF data is corrupted/missing.
	 */
	public void parseDebugTypes(IScopeSymbol parentSymbol, ISourceLocationTable sourceLocationTable,
								IUpdatableProgressMonitor monitor, boolean doDemandLoading, IMacroImageTable macroTable)
									throws DebugException, IOException {
		// .debug_types
		DwarfBuffer debugTypes = dwarfSections.get(".debug_types");
		// Base types are refreshed here as well, because type units can also hold constants that
		// need a type.
		initInternalTypeSymbols(symbolContext.getSymbolTable());
		
		if (debugTypes != null) {
			int startOffset = 0;
			
			debugTypes.position(startOffset);
			
			monitor.start(debugTypes.remaining());
			
			try {
				DwarfBuffer ranges = dwarfSections.get(".debug_ranges");

				// Same unit-by-unit loop as parseDebugInfo. Type units share its length, version,
				// abbreviation and address size header fields and add two fields of their own.
				while (debugTypes.hasMore() && !monitor.isCancelled()) {
					UnitHeader unitHeader = new UnitHeader();
				
					unitHeader.startOffset = debugTypes.position();
					
					// header length, 4 or 12 bytes for 64-bit DWARF
					Tuple<Boolean, Long> headerLength = debugTypes.readLength();
					Long tupleB = headerLength.tb;
					
					unitHeader.seekAdjustment = debugTypes.position();
				
					startOffset = debugTypes.position();
					long endOffset = startOffset + tupleB.longValue();
					
					// read the unit as its own block
					DwarfBuffer section = debugTypes.readBlock(tupleB);
					
					// version
					unitHeader.version = section.read2UnsignedBytes();
					
					// Only version 4 is accepted for type units. Any other version aborts the
					// parse with a DwarfException.
					switch (unitHeader.version) {
						case 4:
							break;
						default:
							throw new DwarfException(Messages.UNKNOWN_DEBUG_TYPES_VERSION.format(unitHeader.version));
					}
					
					// offset into .debug_abbrev
					long debugAbbrevOffset = section.read4Or8UnsignedBytes(headerLength.ta.booleanValue());
					
					// address size in bytes
					unitHeader.addressSizeInBytes = section.readUnsignedByte();
					
					Map<Integer, Abbreviation> abbreviationTable = parseAbbreviationTable((int)debugAbbrevOffset);
					
					rangeParser = new DwarfRangeTableParser(ranges, unitHeader.addressSizeInBytes);
					
					// HeaderInfo is built before the signature and type offset are read. The
					// section position it shares still advances past those two fields before the
					// subclass sees it.
					HeaderInfo headerInfo = new HeaderInfo(section, unitHeader, monitor,
					                                       abbreviationTable, 
					                                       sourceLocationTable, null, macroTable,
					                                       headerLength.ta.booleanValue());
					
					// 8 byte type signature, read as a long
					long typeSignature = section.read8UnsignedBytes();
					
					// offset of the type DIE within the type unit
					long typeOffset = section.read4Or8UnsignedBytes(headerLength.ta.booleanValue());
					
					// The subclass receives the signature and type offset together with the unit
					// buffer positioned at the first entry.
					this.parseDebugTypesTable(parentSymbol, startOffset, typeOffset, typeSignature, section, headerInfo, doDemandLoading);
					
					monitor.completed(endOffset);
					
					debugTypes.position((int)endOffset);
				}
			} finally {
				monitor.done();
			}
			
			if (monitor.isCancelled()) {
				throw new OperationCancelledException();
			}
		}
	}
	
	/**
	 * Implemented by subclasses to walk the entries of one type unit. The offset and typeSignature
	 * arguments come straight from that unit's header.
	 */
	protected abstract void parseDebugTypesTable(IScopeSymbol parentSymbol, long startOffset, long offset,
												 long typeSignature, DwarfBuffer section, HeaderInfo headerInfo,
												 boolean doDemandLoading) throws DebugException, IOException;

	/**
	 * Implemented by subclasses to walk the entries of one compile unit held in section.
	 * startOffset is the position of the unit body within .debug_info.
	 */
	protected abstract void parseDebugInfoTable(IScopeSymbol parentSymbol, int startOffset, DwarfBuffer section,
												HeaderInfo headerInfo, boolean doDemandLoading) throws DebugException, IOException;
	
	/**
	 * Read an Dwarf Information Entry from current reading position in a Dwarf Buffer.
	 * 
	 * @param headerInfo header and settings data
	 * @param skipping only advance past the values without keeping them
	 * @throws ImageReaderException image file is invalid
	 * @throws AddressFormatException invalid address value parsed
	 * @throws IOException cannot read enough of the DWARF section
	 */
	public Tuple<Abbreviation, List<DwarfValue>> readTag(HeaderInfo headerInfo, boolean skipping) throws ImageReaderException, AddressFormatException, IOException {
		DwarfBuffer section = headerInfo.getSection();
		Tuple<Abbreviation,List<DwarfValue>> tuple = null;
		
		// Each entry starts with its abbreviation code as unsigned LEB128. Code 0 is a null entry
		// that closes a run of siblings, and for it the method returns null without reading
		// anything else.
		int abbreviationNumber = (int)section.readUnsignedLEB128();
		if (abbreviationNumber != 0) {
			// An unknown code throws, because without the abbreviation the sizes of the attribute
			// values, and so the rest of the unit, cannot be worked out.
			Abbreviation abbreviation = headerInfo.getAbbreviationTable().get(abbreviationNumber);
			List<DwarfValue> values = null;
			
			if (abbreviation != null) {
				// When skipping, every value is still decoded so that the buffer moves past the
				// entry. The returned tuple then holds a null value list.
				if (skipping) {
					for (DwarfAttribute attr : abbreviation.attributes) {
						parseForm(section, attr, attr.form, headerInfo);
					}
				}
				else 
				{
					// Values are kept in the same order as the abbreviation's attributes, so value
					// i belongs to attribute i.
					values = new ArrayList<DwarfValue>(abbreviation.attributes.size());
					
					for (DwarfAttribute attr : abbreviation.attributes) {
						values.add(parseForm(section, attr, attr.form, headerInfo));
					}
				}
				
				tuple = new Tuple<Abbreviation,List<DwarfValue>>(abbreviation, values);
			} else {
				throw new ImageReaderException(Messages.DWARF_ABBR_NOT_FOUND);
			}
		}
		
		return tuple;
	}
	
	/**
	 * Looks up the C integer and void types by name in the given symbol table. Each parse call
	 * repeats this and overwrites the previous results.
	 */
	private void initInternalTypeSymbols(ISymbolTable symbolTable) throws DebugException {
		this.charSymbol = SymbolUtil.findBaseTypeSymbol(symbolTable, "signed char");
		this.shortSymbol = SymbolUtil.findBaseTypeSymbol(symbolTable, "short");
		this.intSymbol = SymbolUtil.findBaseTypeSymbol(symbolTable, "int");
		this.longlongSymbol = SymbolUtil.findBaseTypeSymbol(symbolTable, "long long");
		this.unsignedCharSymbol = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned char");
		this.unsignedShortSymbol = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned short");
		this.unsignedIntSymbol = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned int");
		this.unsignedLonglongSymbol = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned long long");
		this.voidSymbol = SymbolUtil.findUnspecifiedTypeSymbol(symbolTable, "void");
	}
	
	/**
	 * Given a form descriptor and dwarf section buffer, read a value as described.
	 * 
	 * @param section DWARF buffer to read form out of
	 * @param attr which attribute is being read?
	 * @param form including type and any relevant parameters
	 * @param headerInfo DWARF header information
	 * @return new attribute
	 * @throws IOException failed to read enough data from dwarf section.
	 * @throws ImageReaderException image format broadly failed
	 */
	protected final DwarfValue parseForm(DwarfBuffer section, DwarfAttribute attr, int form, HeaderInfo headerInfo)
			throws IOException, ImageReaderException, AddressFormatException {
		// Versions before 4 use their own table. There, blocks become
		// DwarfBlockAndExpressionValue, usable as either a block or an expression, and data4 and
		// data8 may act as constants or as section offsets.
		if (headerInfo.header.version < 4) {
			// DWARF 2, 3
			switch (form) {
				case 0x01: // address
					// Addresses are as wide as the unit header says, for example 4 bytes on a
					// 32-bit target.
					return new DwarfAddressValue(attr, section.readAddress(headerInfo.getCompileUnitHeader().addressSizeInBytes));
				
				case 0x03: // block2
					// The length prefix is 2 bytes here, 4 bytes for block4, LEB128 for block and
					// 1 byte for block1. The block buffer then covers that many following bytes.
					return new DwarfBlockAndExpressionValue(attr, section.readBlock(section.read2UnsignedBytes()));

				case 0x04: // block4
					return new DwarfBlockAndExpressionValue(attr, section.readBlock(section.read4UnsignedBytes()));

				case 0x05: // data2
					return new DwarfConstantValue(attr, section.read2UnsignedBytes());

				case 0x06: // data4
					// Before version 4, data4 and data8 also carried offsets such as location list
					// pointers, so the value can serve as either a constant or an offset.
					return new DwarfConstantAndOffsetValue(attr, section.read4UnsignedBytes());

				case 0x07: // data8
					return new DwarfConstantAndOffsetValue(attr, section.read8UnsignedBytes());

				case 0x08: // string
					return new DwarfStringValue(attr, section.readString());

				case 0x09: // block
					return new DwarfBlockAndExpressionValue(attr, section.readBlock(section.readUnsignedLEB128()));
				
				case 0x0a: // block1
					return new DwarfBlockAndExpressionValue(attr, section.readBlock(section.readUnsignedByte()));
				
				case 0x0b: // data1
					return new DwarfConstantValue(attr, section.readUnsignedByte());

				case 0x0c: // flag
					return new DwarfFlagValue(attr, section.readUnsignedByte() != 0);
				
				case 0x0d: // sdata
					return new DwarfSignedConstantValue(attr, section.readSignedLEB128());
				
				// Reads a 4- or 8-byte offset into .debug_str and checks the cache first. On a
				// miss it seeks the string section to that offset and reads the string. When
				// .debug_str is absent, the value holds a null string.
				case 0x0e: { // strp
					int offset = (int)section.read4Or8UnsignedBytes(headerInfo.is64bit);
					String s = stringCache.get(offset);
					if (s == null) {
						DwarfBuffer stringBuffer = dwarfSections.get(".debug_str");
						if (stringBuffer != null) {
							stringBuffer.position(offset);
							s = stringBuffer.readString();
							stringCache.put(offset, s);
						}
					}
					return new DwarfStringValue(attr, s);
				}
				
				case 0x0f: // udata
					return new DwarfConstantValue(attr, section.readUnsignedLEB128());
				
				case 0x10: // ref_addr
					// For version 2, ref_addr is as wide as an address, so 8-byte addresses mean
					// an 8-byte reference. For version 3, the width follows the 32/64-bit format.
					// For example, version 2 with 4-byte addresses reads 4 bytes even in 64-bit
					// DWARF.
					return new DwarfReferenceValue(attr, section.read4Or8UnsignedBytes(headerInfo.header.version == 2 ? headerInfo.getCompileUnitHeader().addressSizeInBytes == 8 : headerInfo.is64bit));

				case 0x11: // ref1
					// ref1 to ref_udata are relative to the unit, so the unit's start offset is
					// added. A unit at 0x100 with a ref4 of 0x2b yields section offset 0x12b.
					return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.readUnsignedByte());
				
				case 0x12: // ref2
					return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.read2UnsignedBytes());

				case 0x13: // ref4
					return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.read4UnsignedBytes());

				case 0x14: // ref8
					return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.read8UnsignedBytes());
				
				case 0x15: // ref_udata
					return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.readUnsignedLEB128());

				case 0x16: // indirect
					// The real form code is stored inline as LEB128, and the value is parsed again
					// under that form. The recursive call goes through the version check once
					// more.
					form = (int)section.readUnsignedLEB128();
					return parseForm(section, attr, form, headerInfo);
				
				default:
					// An old-version form outside the table throws, unless
					// attemptDwarf4FormsIfUnknown lets the break fall through to the DWARF 4 table
					// below.
					if (!attemptDwarf4FormsIfUnknown) {
						throw new DwarfException(Messages.DWARF_INVALID_FORM.format(form));
					}
					break;
			}
		}
		
		// DWARF 4, or unknown forms of older versions
		switch (form) {
			// In this table blocks become plain DwarfBlockValue and data forms become plain
			// constants. The newer forms sec_offset, exprloc, flag_present and ref_sig8 are also
			// handled here.
			case 0x01: // address
				return new DwarfAddressValue(attr, section.readAddress(headerInfo.getCompileUnitHeader().addressSizeInBytes));
			
			case 0x03: // block 2
				return new DwarfBlockValue(attr, section.readBlock(section.read2UnsignedBytes()));

			case 0x04: // block 4
				return new DwarfBlockValue(attr, section.readBlock(section.read4UnsignedBytes()));

			case 0x05: // data2
				return new DwarfConstantValue(attr, section.read2UnsignedBytes());

			case 0x06: // data4
				return new DwarfConstantValue(attr, section.read4UnsignedBytes());

			case 0x07: // data8
				return new DwarfConstantValue(attr, section.read8UnsignedBytes());

			case 0x08: // string
				return new DwarfStringValue(attr, section.readString());

			case 0x09: // block
				return new DwarfBlockValue(attr, section.readBlock(section.readUnsignedLEB128()));
			
			case 0x0a: // block1
				return new DwarfBlockValue(attr, section.readBlock(section.readUnsignedByte()));
			
			case 0x0b: // data1
				return new DwarfConstantValue(attr, section.readUnsignedByte());

			case 0x0c: // flag
				return new DwarfFlagValue(attr, section.readUnsignedByte() != 0);
			
			case 0x0d: // sdata
				return new DwarfSignedConstantValue(attr, section.readSignedLEB128());
			
			case 0x0e: { // strp
				int offset = (int) section.read4Or8UnsignedBytes(headerInfo.is64bit);
				String s = stringCache.get(Integer.valueOf(offset));
				if (s == null) {
					DwarfBuffer stringBuffer = dwarfSections.get(".debug_str");
					if (stringBuffer != null) {
						stringBuffer.position(offset);
						s = stringBuffer.readString();
						stringCache.put(Integer.valueOf(offset), s);
					}
				}
				return new DwarfStringValue(attr, s);
			}
			
			case 0x0f: // udata
				return new DwarfConstantValue(attr, section.readUnsignedLEB128());
			
			case 0x10: // ref_addr
				// In version 4, the width of ref_addr follows only the 32/64-bit format: 4 or 8
				// bytes.
				return new DwarfReferenceValue(attr, section.read4Or8UnsignedBytes(headerInfo.is64bit));

			case 0x11: // ref1
				return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.readUnsignedByte());
			
			case 0x12: // ref2
				return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.read2UnsignedBytes());

			case 0x13: // ref4
				return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.read4UnsignedBytes());

			case 0x14: // ref8
				return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.read8UnsignedBytes());
			
			case 0x15: // ref_udata
				return new DwarfReferenceValue(attr, headerInfo.getCompileUnitHeader().startOffset + section.readUnsignedLEB128());

			case 0x16: // indirect
				form = (int)section.readUnsignedLEB128();
				return parseForm(section, attr, form, headerInfo);
			
			case 0x17: // sec_offset
				// A 4- or 8-byte offset into another section, for example a line table, location
				// list or range list.
				return new DwarfSectionOffsetValue(attr, section.read4Or8UnsignedBytes(headerInfo.is64bit));
				
			case 0x18: // exprloc
				// An expression given as a LEB128 length followed by that many expression bytes.
				return new DwarfExpressionValue(attr, section.readBlock(section.readUnsignedLEB128()));
			
			case 0x19: // flag_present
				// flag_present takes no bytes in the entry. Listing it in the abbreviation alone
				// means the flag is true.
				return new DwarfFlagValue(attr, true);

			case 0x20: // ref_sig8
				// An 8-byte type unit signature, kept as read rather than converted to a section
				// offset.
				return new DwarfSignatureReferenceValue(attr, section.read8UnsignedBytes());
		}
		
		// Every code the DWARF 4 table lacks ends here, including old-version forms allowed to
		// fall through.
		throw new DwarfException(Messages.DWARF_INVALID_FORM.format(form));
	}
	
	/**
	 * Returns the abbreviation table at the given .debug_abbrev offset, parsing it at most once
	 * per offset for this parser.
	 */
	protected Map<Integer, Abbreviation> parseAbbreviationTable(int offset) throws IOException, ImageReaderException {
		Map<Integer, Abbreviation> abbreviationTable = abbreviationTables.get(offset);
		
		if (abbreviationTable == null) {
			abbreviationTable = new HashMap<Integer, Abbreviation>();
			
			DwarfBuffer abbrev = dwarfSections.get(".debug_abbrev");
			// Without .debug_abbrev the table stays empty and is cached that way, so every later
			// entry with a nonzero code fails in readTag.
			if (abbrev != null) {
				abbrev.position(offset);
			
				int abbreviationCode;
				// Entries run until a code of 0. Each entry holds its code, its tag and a children
				// byte, followed by attribute/form pairs ended by a 0,0 pair.
				while ((abbreviationCode = (int)abbrev.readUnsignedLEB128()) != 0) {
					int tag = (int)abbrev.readUnsignedLEB128();
					short hasChildren = abbrev.readUnsignedByte();
					
					Abbreviation abbreviation = new Abbreviation(abbreviationCode, tag, hasChildren);
					
					while (true) {
						int attr = (int)abbrev.readUnsignedLEB128();
						int form = (int)abbrev.readUnsignedLEB128();
						
						if (attr == 0 && form == 0) {
							break;
						}
						
						// Attributes keep their listed order, which readTag relies on when it
						// decodes values in sequence.
						abbreviation.attributes.add(new DwarfAttribute(attr, form));					
					}
					
					// A repeated code replaces the earlier entry with the same code.
					abbreviationTable.put(abbreviationCode, abbreviation);
				}
			}
			
			// Cached even when empty, so a failed table is not parsed again.
			abbreviationTables.put(offset, abbreviationTable);
		}
			
		return abbreviationTable;
	}
	
	/**
	 * Set the reference of an symbol property from a given dwarf value.
	 * 
	 * Value must be a local reference to a DWARF DIE entity that we've already loaded as a symbol.
	 * 
	 * @param dest symbol to add the reference property to
	 * @param propertyKey attribute to add 
	 * @param value the reference to add
	 * @throws PropertyException couldn't find destination symbol
	 * @throws DebugException couldn't look at other symbol details
	 */
	protected abstract void setReferenceProperty(ISymbol dest, SymbolPropertyKey<ISymbol> propertyKey, DwarfValue value) throws PropertyException, DebugException;
	
	/**
	 * Like setReferenceProperty, but for properties that point at a parameter symbol.
	 * setObjectPointerProperty uses it for DW_AT_object_pointer.
	 */
	protected abstract void setReferenceParameterProperty(ISymbol dest, SymbolPropertyKey<IParameterSymbol> propertyKey, DwarfValue value) throws PropertyException, DebugException;

	/**
	 * Resolves a DWARF reference to a type symbol and stores it under key. It serves DW_AT_type
	 * and DW_AT_containing_type.
	 */
	protected abstract void setTypeReferenceProperty(ISymbol symbol, SymbolPropertyKey<ITypeSymbol> key, DwarfValue value) throws PropertyException, DebugException;
	
	/**
	 * Resolves a type by its 8-byte type unit signature instead of an entry offset. It is public,
	 * unlike the other reference setters.
	 */
	public abstract void setTypeSignatureReferenceProperty(ISymbol symbol, SymbolPropertyKey<ITypeSymbol> key, long signature) throws PropertyException, DebugException;
	
	/**
	 * Names go through String.intern, so equal names on many entries share one instance.
	 */
	private void setNameProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		String name = value.getString();
		name = name.intern();
		
		symbol.setName(name);
	}
	
	/**
	 * Only constant values count. A code outside 1 to 3 leaves access unset instead of failing,
	 * and the enum mappers below follow the same rule.
	 */
	private void setAccessProperty(ISymbol symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			Access access = null;
			switch (value.getConstantInt()) {
				case 1: // DW_ACCESS_public
					access = Access.PUBLIC;
					break;
				case 2: // DW_ACCESS_protected
					access = Access.PROTECTED;
					break;
				case 3: // DW_ACCESS_private
					access = Access.PRIVATE;
					break;
			}
			
			if (access != null) {
				symbol.getProperties().setAccess(access);
			}
		}
	}
	
	/**
	 * Maps 0 to row-major and 1 to column-major ordering. Any other constant leaves the ordering
	 * unset.
	 */
	private void setArrayOrderProperty(ISymbol symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			ArrayOrdering arrayOrder = null;
			switch (value.getConstantInt()) {
				case 0: // DW_ORD_row_major
					arrayOrder = ArrayOrdering.ROW_MAJOR;
					break;
				case 1: // DW_ORD_col_major
					arrayOrder = ArrayOrdering.COLUMN_MAJOR;
					break;
			}
			
			if (arrayOrder != null) {
				symbol.getProperties().setArrayOrder(arrayOrder);
			}
		}
	}
	
	/**
	 * Only codes 1 and 2 are mapped. Any other calling convention code leaves the property unset.
	 */
	private void setCallingConventionProperty(ISymbol symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			CallingConvention callingConvention = null;
			switch (value.getConstantInt()) {
				case 1: // DW_CC_normal
					callingConvention = CallingConvention.NORMAL;
					break;
				case 2: // DW_CC_program
					callingConvention = CallingConvention.NON_STANDARD;
					break;
			}
			
			if (callingConvention != null) {
				symbol.getProperties().setCallingConvention(callingConvention);
			}
		}
	}
	
	/**
	 * Only encodings 1 to 8 are mapped. Other encoding codes leave the base type without an
	 * encoding, which processBaseType then checks for.
	 */
	private void setEncodingProperty(IBaseTypeSymbol symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			Encoding encoding = null;
			switch (value.getConstantInt()) {
				case 1: // DW_ATE_address
					encoding = Encoding.ADDRESS;
					break;
				case 2: // DW_ATE_boolean
					encoding = Encoding.BOOLEAN;
					break;
				case 3: // DW_ATE_complex_float
					encoding = Encoding.COMPLEX_FLOAT;
					break;
				case 4: // DW_ATE_float
					encoding = Encoding.FLOAT;
					break;
				case 5: // DW_ATE_signed
					encoding = Encoding.SIGNED;
					break;		
				case 6: // DW_ATE_signed_char
					encoding = Encoding.SIGNED_CHAR;
					break;		
				case 7: // DW_ATE_unsigned
					encoding = Encoding.UNSIGNED;
					break;		
				case 8: // DW_ATE_unsigned_char
					encoding = Encoding.UNSIGNED_CHAR;
					break;										
			}
			
			if (encoding != null) {
				symbol.setEncoding(encoding);
			}
		}
	}
	
	/**
	 * Maps codes 0 to 3 to the four identifier case settings. Other codes are ignored.
	 */
	private void setIdentifierCaseProperty(ISymbol symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			IdentifierCase identifierCase = null;
			
			switch( value.getConstantInt() ) {
				case 0: // DW_ID_case_sensitive
					identifierCase = IdentifierCase.CASE_SENSITIVE;
					break;
				case 1: // DW_ID_up_case
					identifierCase = IdentifierCase.UPPER_CASE;
					break;
				case 2: // DW_ID_down_case
					identifierCase = IdentifierCase.LOWER_CASE;
					break;
				case 3: // DW_ID_case_insensitive
					identifierCase = IdentifierCase.CASE_INSENSITIVE;
					break;
			}
			
			if (identifierCase != null) {
				symbol.getProperties().setIdentifierCase(identifierCase);
			}
		}
	}
	
	/**
	 * Maps the four inline codes 0 to 3 onto the function symbol. Other values leave it unchanged.
	 */
	private void setInlineProperty(IFunctionSymbol symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			Inlined inlined = null;
			
			switch (value.getConstantInt()) {
				case 0: // DW_INL_not_inlined
					inlined = Inlined.NOT_INLINED;
					break;
				case 1: // DW_INL_inlined
					inlined = Inlined.INLINED;
					break;
				case 2: // DW_INL_declared_not_inlined
					inlined = Inlined.DECLARED_NOT_INLINED;
					break;
				case 3: // DW_INL_declared_inlined
					inlined = Inlined.DECLARED_INLINED;
					break;
			}
			
			if (inlined != null) {
				symbol.setInlined(inlined);
			}
		}
	}
	
	/**
	 * Several DWARF language codes collapse into one Language: C89, C and C99 all become C, and
	 * the Ada and Fortran versions merge the same way. Codes 15 to 19 and above 21 leave the
	 * language unset.
	 */
	private void setLanguageProperty(ILanguageProperty symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			Language language = null;
			
			switch (value.getConstantInt()) {
				case 1: // DW_LANG_C89
				case 2: // DW_LANG_C
					language = Language.C;
					break;
				case 3: // DW_LANG_Ada83
					language = Language.ADA;
					break;
				case 4: // DW_LANG_C_plus_plus
					language = Language.C_PLUS_PLUS;
					break;
				case 5: // DW_LANG_Cobol74
				case 6: // DW_LANG_Cobol85
					language = Language.COBOL;
					break;
				case 7: // DW_LANG_Fortran77
				case 8: // DW_LANG_Fortran90
					language = Language.FORTRAN;
					break;
				case 9: // DW_LANG_Pascal83
					language = Language.PASCAL;
					break;
				case 10: // DW_LANG_Modula2
					language = Language.MODULA;
					break;
				case 11: // DW_LANG_Java
					language = Language.JAVA;
					break;
				case 12: // DW_LANG_C99
					language = Language.C;
					break;
				case 13: // DW_LANG_Ada95
					language = Language.ADA;
					break;
				case 14: // DW_LANG_Fortran95
					language = Language.FORTRAN;
					break;
				case 20: // DW_LANG_Python
					language = Language.PYTHON;
					break;
				case 21: // DW_LANG_OpenCL
					language = Language.OPENCL;
					break;
			}
			
			if (language != null) {
				symbol.setLanguage(language);
			}
		}
	}

	/**
	 * An expression is evaluated against the image base address. A location list pointer is read
	 * with the nearest compile unit's base address. Any other value class sets nothing.
	 */
	private void setVTableLocationProperty(ISymbol symbol, DwarfValue value, int sizeOfAddress) throws PropertyException, DebugException, IOException {
		ILocationDescription vTableLocation = null;
		
		if (value.isExpression()) {
			DwarfBuffer expression = value.getExpression();
			vTableLocation = new DwarfLocationDescription(expression, baseAddress, callback);
			
			symbol.getProperties().setVTableLocation(vTableLocation);
		}
		else if (value.isLocListPtr()) {
			IAddress base = getBaseAddress(symbol);
			int locListPtr = value.getLocListPtr();
			
			vTableLocation = parser.getLocation(locListPtr, base, sizeOfAddress, callback);

			symbol.getProperties().setVTableLocation(vTableLocation);
		}
	}
	
	/**
	 * A location list here is read with the image base address, not the compile unit's base.
	 */
	private void setUseLocationProperty(ISymbol symbol, DwarfValue value, int sizeOfAddress) throws PropertyException, DebugException, IOException {
		if (value.isExpression()) {
			DwarfBuffer expression = value.getExpression();
			IUseLocationDescription useLocationDescription = new DwarfUseLocationDescription(expression);
			
			symbol.getProperties().setUseLocation(useLocationDescription);
		}
		else if (value.isLocListPtr()) {
			int locListPtr = value.getLocListPtr();
			
			List<DwarfLocationListEntry> locationList = parser.getLocationList(locListPtr, baseAddress, sizeOfAddress);
			IUseLocationDescription useLocationDescription = new DwarfUseLocationDescription(locationList);
			
			symbol.getProperties().setUseLocation(useLocationDescription);
		}
	}
	
	/**
	 * Only constant upper bounds are stored here. processSubrangeType also handles block-form
	 * bounds for subranges.
	 */
	private void setUpperBoundProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			symbol.getProperties().setUpperBound(getConstvalue(value.getConstant()));
		}
	}
	
	private void setTypeProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		setTypeReferenceProperty(symbol, SymbolProperties.TYPE, value);
	}
	
	private void setStaticLinkProperty(ISymbol symbol, DwarfValue value, int sizeOfAddress) throws PropertyException, DebugException, IOException {
		if (value.isExpression()) {
			DwarfBuffer expression = value.getExpression();
			ILocationDescription linkLocation = new DwarfLocationDescription(expression, baseAddress, callback);
			
			symbol.getProperties().setStaticLink(linkLocation);
		}
		else if (value.isLocListPtr()) {
			IAddress base = getBaseAddress(symbol);
			int locListPtr = value.getLocListPtr();
			
			ILocationDescription linkLocation = parser.getLocation(locListPtr, base, sizeOfAddress, callback);

			symbol.getProperties().setStaticLink(linkLocation);
		}
	}
	
	protected abstract void setDefinitionReferenceProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException;
	
	/**
	 * A specification is stored as a reference and also recorded through
	 * setDefinitionReferenceProperty, so the declaration it names can be linked to this
	 * definition.
	 */
	private void setSpecificationProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		setReferenceProperty(symbol, SymbolProperties.SPECIFICATION, value);
		
		// also record the reference for linking up with the definition
		setDefinitionReferenceProperty(symbol, value);
	}
	
	/**
	 * Only a true flag is stored, so false and absent look the same to readers. The mutable,
	 * optional, external, explicit and artificial setters below work the same way.
	 */
	private void setPureProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isFlag()) {
			boolean flag = value.getFlag();
			
			if (flag) {
				symbol.getProperties().setPure(flag);
			}
		}
	}
	
	/**
	 * Interned through producerInterner, so identical producer strings across units share one
	 * instance.
	 */
	private void setProducerProperty(ICompilationUnitSymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		String producer = value.getString();
		producer = producerInterner.intern(producer);
		symbol.setProducer(producer);
	}
	
	/**
	 * Points the function type's object pointer at the referenced parameter entry.
	 */
	private void setObjectPointerProperty(IFunctionTypeSymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		setReferenceParameterProperty(symbol, SymbolProperties.OBJECT_POINTER, value);
	}
	
	private void setMutableProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isFlag()) {
			boolean flag = value.getFlag();
			
			if (flag) {
				symbol.getProperties().setMutable(flag);
			}
		}
	}
	
	private void setLowerBoundProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			symbol.getProperties().setLowerBound(getConstvalue(value.getConstant()));
		}
	}
	
	/**
	 * Only address-class values are stored. The base address set from DW_AT_low_pc is later used
	 * by getBaseAddress and setStartScopeProperty.
	 */
	private void setBaseAddressProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isAddress()) {
			symbol.getProperties().setBaseAddress(value.getAddress());
		}
	}
	
	/**
	 * An expression is evaluated against the image base. A location list uses the nearest compile
	 * unit's base address.
	 */
	private void setLocationProperty(ISymbol symbol, DwarfValue value, int sizeOfAddress) throws PropertyException, DebugException, IOException {
		if (value.isExpression()) {
			DwarfBuffer expression = value.getExpression();
			ILocationDescription location = new DwarfLocationDescription(expression, baseAddress, callback);
			
			symbol.getProperties().setLocation(location);
		}
		else if (value.isLocListPtr()) {
			IAddress base = getBaseAddress(symbol);
			int locListPtr = value.getLocListPtr();
			
			ILocationDescription location = parser.getLocation(locListPtr, base, sizeOfAddress, callback);

			symbol.getProperties().setLocation(location);
		}
		
		// The declaration flag is dropped whenever a location attribute is seen, and
		// setDeclarationProperty refuses to set it once a location exists. An entry with a
		// location expression or list therefore ends with no declaration flag in either attribute
		// order.
		if (symbol.getProperties().hasDeclaration()) {
			symbol.getProperties().removeProperty(SymbolProperties.DECLARATION);
		}
	}
	
	private void setOptionalProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isFlag()) {
			boolean flag = value.getFlag();
			
			if (flag) {
				symbol.getProperties().setOptional(flag);
			}
		}
	}
	
	private void setImportProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		setReferenceProperty(symbol, SymbolProperties.IMPORT, value);
	}
	
	private void setFriendProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		setReferenceProperty(symbol, SymbolProperties.FRIEND, value);
	}
	
	/**
	 * Frame base is set directly on the function symbol. An expression uses the image base, and a
	 * location list uses the compile unit's base address.
	 */
	private void setFrameBaseProperty(IFunctionSymbol symbol, DwarfValue value, int sizeOfAddress) throws PropertyException, DebugException, IOException {
		if (value.isExpression()) {
			DwarfBuffer expression = value.getExpression();
			ILocationDescription frameBase = new DwarfLocationDescription(expression, baseAddress, callback);
			
			symbol.setFrameBase(frameBase);
		}
		else if (value.isLocListPtr()) {
			IAddress base = getBaseAddress(symbol);
			int locListPtr = value.getLocListPtr();
			
			ILocationDescription frameBase = parser.getLocation(locListPtr, base, sizeOfAddress, callback);

			symbol.setFrameBase(frameBase);
		}
	}
	
	private void setExternalProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isFlag()) {
			boolean flag = value.getFlag();
			
			if (flag) {
				symbol.getProperties().setExternal(flag);
			}
		}
	}
	
	private void setExplicitProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isFlag()) {
			boolean flag = value.getFlag();
			
			if (flag) {
				symbol.getProperties().setExplicit(flag);
			}
		}
	}
	
	private void setArtificalProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isFlag()) {
			boolean flag = value.getFlag();
			
			if (flag) {
				symbol.getProperties().setArtificial(flag);
			}
		}
	}
	
	private void setNamespaceExtensionProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		setReferenceProperty(symbol, SymbolProperties.NAMESPACE_EXTENSION, value);
	}
	
	/**
	 * Only address-class values are stored as the entry address.
	 */
	private void setEntryAddressProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isAddress()) {
			symbol.getProperties().setEntryAddress(value.getAddress());
		}
	}
	
	/**
	 * Constant defaults are stored as shared expression descriptions from getConstvalue. Other
	 * value classes are ignored.
	 */
	private void setDefaultValueProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			symbol.getProperties().setDefaultValue(getConstvalue(value.getConstant()));
		}
	}
	
	/**
	 * A true flag only marks a declaration if the symbol has no location or member location yet,
	 * because an entry with either is treated as a definition.
	 */
	private void setDeclarationProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isFlag()) {
			boolean flag = value.getFlag();
			
			ISymbolProperties props = symbol.getProperties();
			
			if (flag && !props.hasLocation() && !props.hasMemberLocation()) {
				props.setDeclaration(flag);
			}
		}
	}
	
	/**
	 * The raw line constant is stored as read.
	 */
	private void setSourceLineProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			symbol.getProperties().setSourceLine(value.getConstant());
		}
	}
	
	/**
	 * decl_file is an index into the unit's line table file list and is resolved through
	 * getSourceFile. Without a line table, or for an index it does not resolve, nothing is set.
	 */
	private void setSourceFileProperty(ISymbol symbol, DwarfValue value, LineTable lineTable) throws PropertyException, DebugException {
		if (value.isConstant() && lineTable != null) {
			ISourceFileName sourceFileName = lineTable.getSourceFile(value.getConstant());
			
			if (sourceFileName != null) {
				symbol.getProperties().setSourceFile(sourceFileName);
			}
		}
	}
	
	private void setSourceColumnProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			symbol.getProperties().setSourceColumn(value.getConstant());
		}
	}
	
	/**
	 * Accepts an expression, a location list or a constant. A constant is a byte offset converted
	 * to bits, so 12 becomes 96. Any member location counts as a definition, so the declaration
	 * flag is then removed.
	 */
	private void setMemberLocationProperty(IFieldSymbol symbol, DwarfValue value, int sizeOfAddress) throws DebugException, IOException {
		if (value.isExpression()) {
			IMemberLocationDescription memberLocation = new DwarfMemberLocationDescription(symbol, value.getExpression());
			symbol.setMemberLocation(memberLocation);
		}
		else if (value.isLocListPtr()) {
			List<DwarfLocationListEntry> locationList = parser.getLocationList(value.getLocListPtr(), baseAddress, sizeOfAddress);
			
			IMemberLocationDescription memberLocation = new DwarfMemberLocationDescription(symbol, locationList);
			symbol.setMemberLocation(memberLocation);
		}
		else if (value.isConstant()) {
			IMemberLocationDescription dwarfMemberLocation = new DwarfMemberLocationDescription(symbol, value.getConstant() * 8L);
			symbol.setMemberLocation(dwarfMemberLocation);
		}
		
		if (symbol.hasDeclaration()) {
			symbol.removeDeclaration();
		}
	}
	
	private void setContainingTypeProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		setTypeReferenceProperty(symbol, SymbolProperties.CONTAINING_TYPE, value);
	}
	
	/**
	 * Nothing is stored when the unit name is already an absolute path. processCompileUnit calls
	 * this again after all attributes are applied, and with no DW_AT_comp_dir that call stores an
	 * empty string.
	 */
	private void setCompilationDirectoryProperty(ICompilationUnitSymbol symbol, String dir) throws PropertyException, DebugException {
		if (Paths.isAbsolute(symbol.getName())) {
			return;
		}
		
		dir = compilationDirectoryInterner.intern(dir);

		symbol.setCompilationDirectory(dir);
	}
	
	private void setSourceCallLineProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			symbol.getProperties().setSourceCallLine(value.getConstant());
		}
	}
	
	/**
	 * Like setSourceFileProperty: the call file index is resolved through the unit's line table,
	 * and nothing is set without one.
	 */
	private void setSourceCallFileProperty(ISymbol symbol, DwarfValue value, LineTable lineTable) throws PropertyException, DebugException {
		if (value.isConstant() && lineTable != null) {
			ISourceFileName sourceFileName = lineTable.getSourceFile(value.getConstant());
			
			if (sourceFileName != null) {
				symbol.getProperties().setSourceCallFile(sourceFileName);
			}
		}
	}
	
	private void setSourceCallColumnProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			symbol.getProperties().setSourceCallColumn(value.getConstant());
		}
	}
	
	/**
	 * The value must already be in bits. Callers scale byte sizes by 8 first, as the
	 * DW_AT_byte_size case does.
	 */
	private void setContainerSizeInBitsValue(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			IExpressionDescription constValue = getConstvalue(value.getConstant());
			symbol.getProperties().setContainerSizeInBits(constValue);
		}
	}
	
	/**
	 * Stride in bits. For DW_AT_byte_stride, processAttributes multiplies by 8 before calling
	 * this.
	 */
	private void setStrideInBitsValue(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			IExpressionDescription constValue = getConstvalue(value.getConstant());
			symbol.getProperties().setStrideInBits(constValue);
		}
	}
	
	private void setSizeInBitsValue(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			IExpressionDescription constValue = getConstvalue(value.getConstant());
			symbol.getProperties().setSizeInBits(constValue);
		}
	}
	
	private void setOffsetInBitsValue(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException {
		if (value.isConstant()) {
			IExpressionDescription constValue = getConstvalue(value.getConstant());
			symbol.getProperties().setOffsetInBits(constValue);
		}
	}
	
	/**
	 * Maps 0 to 2 onto none, virtual and pure virtual. Other codes leave virtuality unset.
	 */
	private void setVirtualityProperty(ISymbol symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			Virtuality virtuality = null;
			
			switch (value.getConstantInt()) {
				case 0: // DW_VIRTUALITY_none
					virtuality = Virtuality.NONE;
					break;
				case 1: // DW_VIRTUALITY_virtual
					virtuality = Virtuality.VIRTUAL;
					break;
				case 2: // DW_VIRTUALITY_pure_virtual
					virtuality = Virtuality.PURE_VIRTUAL;
					break;
			}
			
			if (virtuality != null) {
				symbol.getProperties().setVirtuality(virtuality);
			}
		}
	}
	
	/**
	 * Maps 1 to 3 onto local, exported and qualified visibility. Other codes are ignored.
	 */
	private void setVisibilityProperty(ISymbol symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			Visibility visibility = null;
			
			switch (value.getConstantInt()) {
				case 1: // DW_VIS_local
					visibility = Visibility.LOCAL;
					break;
				case 2: // DW_VIS_exported
					visibility = Visibility.EXPORTED;
					break;
				case 3: // DW_VIS_qualified
					visibility = Visibility.QUALIFIED;
					break;
			}
			
			if (visibility != null) {
				symbol.getProperties().setVisibility(visibility);
			}
		}
	}
	
	/**
	 * Get the base address of the nearest enclosing compile unit that has one,
	 * or the parser's base address if there is none.
	 * 
	 * @param symbol DWARF information entity.
	 * @return base address for the symbol.
	 * @throws SymbolException tree traversal is disrupted
	 * @throws PropertyException the base address could not be read
	 * @throws DebugException failed to look at other symbols
	 */
	private IAddress getBaseAddress(ISymbol symbol) throws SymbolException, PropertyException, DebugException {
		// The search starts at the parent, not at the symbol itself. Only compile unit ancestors
		// count, and ancestors of other kinds with base addresses are passed over.
		IAddress base = baseAddress;
		
		ISymbol parentSymbol = symbol.getParentSymbol();
		while (parentSymbol != null) {
		
			// compilation unit
			if (parentSymbol.getKind() == SymbolKinds.COMPILATION_UNIT && parentSymbol.getProperties().hasBaseAddress()) {
				base = parentSymbol.getProperties().getBaseAddress();
				break;
			}
			
			parentSymbol = parentSymbol.getParentSymbol();
		}
		
		return base;
	}
	
	/**
	 * A constant start scope is an offset from the base address of the nearest symbol, starting
	 * with this one, that has BASE_ADDRESS. With base 0x8000 and offset 0x40 the scope starts at
	 * 0x8040. When no such symbol exists, nothing is set.
	 */
	private void setStartScopeProperty(ISymbol symbol, DwarfValue value) throws DebugException {
		if (value.isConstant()) {
			Long offset = value.getConstant();
			if (offset.longValue() == 0L) {
				// no start scope for a zero offset
				return;
			}
			
			ISymbol baseAddressSymbol = searchForSymbolWithProperty(symbol, SymbolProperties.BASE_ADDRESS);
			
			if (baseAddressSymbol != null) {
				IAddress baseAddress = baseAddressSymbol.getProperties().getBaseAddress();
				IAddress address = baseAddress.addOffset(offset.longValue());
				
				symbol.getProperties().setStartScope(address);
			}
		}
	}
	
	/**
	 * Turn a description of a variable (list of attributes) into a symbol of the correct type.
	 * 
	 * @param headerInfo header settings data for compile unit
	 * @param parentSymbol symbol table to add child too
	 * @param offset DIE offset
	 * @param tag type of DIE
	 * @param values list of attribute/value pairs from DWARF ABBREVs
	 * @return data/code/function symbol with appropriate properties
	 * @throws DebugException there is a lack of information in the DIE or image
	 * @throws IOException failed to undertake further DWARF evaluation
	 */
	public Tuple<ISymbol, HeaderInfo> processDebuggingInformationEntry(HeaderInfo headerInfo, IScopeSymbol parentSymbol, int offset,
			int tag, List<DwarfValue> values) throws DebugException, IOException {
		// Attributes are applied first so the tag handlers below can rely on name, type, location
		// and size being present.
		ISymbol symbol = processAttributes(parentSymbol, offset, tag, values, headerInfo.getLineTable(), headerInfo.getCompileUnitHeader().addressSizeInBytes);

		switch (tag) {
			// A compile unit produces the line table. A new HeaderInfo carrying it is returned, so
			// the caller must use the returned HeaderInfo for the unit's later entries to resolve
			// decl_file.
			case 17: { // DW_TAG_compile_unit
				LineTable lineTable = processCompileUnit(symbol.asCompilationUnitSymbol(), values, headerInfo.getSourceLocationTable(), headerInfo.header.addressSizeInBytes, headerInfo.getMacroTable());
				headerInfo = new HeaderInfo(headerInfo, lineTable);
				
				break;
			}
			case 65: // DW_TAG_type_unit
				processTypeUnit(symbol.asTypeUnitSymbol(), values, headerInfo.header.addressSizeInBytes);
				break;
			case 36: // DW_TAG_base_type
				processBaseType(symbol.asTypeSymbol().asBaseTypeSymbol(), values);
				break;
			case 38: // DW_TAG_const_type
			// Modifier types and typedefs with no DW_AT_type end up typed as void.
			case 22: // DW_TAG_typedef
			case 53: // DW_TAG_volatile_type
			case 55: // DW_TAG_restrict_type
				processModifierType(symbol, values);
				break;
			case 13: // DW_TAG_member
				processMember(symbol.asFieldSymbol(), values);
				break;
			// Pointer and reference types get their size from the unit's address size, then the
			// void fallback.
			case 15: // DW_TAG_pointer_type
			case 16: // DW_TAG_reference_type
				processPointerType(symbol, values, headerInfo.header.addressSizeInBytes);
				break;
			case 31: // DW_TAG_ptr_to_member_type
				processPointerToMemberType(symbol, values, headerInfo.header.addressSizeInBytes);
				break;
			case 33: // DW_TAG_subrange_type
				processSubrangeType(symbol.asTypeSymbol().asSubrangeTypeSymbol(), values);
				break;
			// Variables read any DW_AT_const_value themselves, while enumerators take their type
			// from the enclosing enumeration.
			case 52: // DW_TAG_variable
				processVariableParameter(symbolContext.getExecutionContext(), symbol, values);
				break;
			// Formal parameters only go through the object pointer check; a DW_AT_const_value on
			// them is not turned into a location here.
			case 5: // DW_TAG_formal_parameter
				processParameter(symbol.asParameterSymbol());
				break;
			case 40: // DW_TAG_enumerator
				processEnumerator(symbolContext.getExecutionContext(), symbol, values);
				break;
			case 48: // DW_TAG_template_value_parameter
				processTemplateValueParameter(symbolContext.getExecutionContext(), symbol, values);
				break;
		}
		
		// Logging is guarded so the string concatenation is skipped when debug output is off.
		if (log.isDebugEnabled()) {
			if (symbol == null) {
				log.debug("didn't make symbol for tag " + tag + " with parent + " + parentSymbol);
			} else {
				log.debug("made symbol " + symbol);
			}
		}
		
		// The symbol may be null when the parent was null. The HeaderInfo is the one passed in
		// unless this entry was a compile unit.
		return new Tuple<ISymbol, HeaderInfo>(symbol, headerInfo);
	}

	/**
	 * The language is the only attribute read here. processAttributes has already applied the
	 * rest.
	 */
	private void processTypeUnit(ITypeUnitSymbol typeUnitSymbol, List<DwarfValue> values, short sizeOfAddress) throws DebugException {
		for (DwarfValue value : values) {
			switch (value.getName()) {
				case 19: // DW_AT_language
					setLanguageProperty(typeUnitSymbol, value);
					break;
				default:
					break;
			}
		}
	}

	private LineTable processCompileUnit(ICompilationUnitSymbol compileUnitSymbol, List<DwarfValue> values,
										 ISourceLocationTable sourceLocationTable, int sizeOfAddress, IMacroImageTable macroImageTable)
									throws DebugException, IOException {
		LineTable lineTable = null;
		
		// -1 means no DW_AT_stmt_list was found, so no line table is parsed.
		int offset = -1;
		int macroInfoOffset = -1;
		// Empty when the unit has no DW_AT_comp_dir. The empty value disables the directory
		// component in the fallback branch below.
		String compilationDirectory = "";
		
		boolean lowPcIsZero = false;
		boolean highPcIsZero = false;
		
		for (DwarfValue value : values) {
			switch (value.getName()) {
				case 16: // DW_AT_stmt_list
					// an address value gives the offset into the debug section
					// relative to the zero address.
					if (value.isAddress()) {
						// An address-form stmt_list is turned into a section offset by measuring
						// its distance from the zero address.
						offset = (int) value.getAddress().offsetFrom(zeroAddress);
					// otherwise a line pointer.
					} else if (value.isLinePtr()) {
						offset = value.getLinePtr();
					}
					break;
				case 27: // DW_AT_comp_dir
					compilationDirectory = value.getString();
					break;
				case 17: // DW_AT_low_pc
					IAddress startAddr = value.getAddress();
					// low_pc is read as an address, and only a value of exactly 0 counts.
					lowPcIsZero = startAddr.getAddress() == 0L;
					break;
				case 18: // DW_AT_high_pc
					// a constant high_pc is an offset from low_pc
					highPcIsZero = value.isConstant() ? value.getConstant() == 0L : value.getAddress().getAddress() == 0L;
					break;
				case 67: // DW_AT_macro_info
					if (value.isAddress()) {
						macroInfoOffset = (int) value.getAddress().offsetFrom(zeroAddress);
					} else if (value.isMacPtr())  {
						macroInfoOffset = value.getMacPtr();
					}
					break;
			}
		}
		
		// A unit whose low_pc and high_pc are both zero is taken to have no code, so no line table
		// is parsed for it and the fallback branch runs.
		boolean optimisedAway = lowPcIsZero && highPcIsZero;
		// enclosing image symbol
		IImageSymbol imageSymbol = searchForSymbolKind(compileUnitSymbol, SymbolKinds.IMAGE).asImageSymbol();

		if (offset != -1 && !optimisedAway) {
			lineTable = parser.parseDebugLine(imageSymbol, offset, compilationDirectory, sourceLocationTable);
			
			// The provider fills source locations from this unit's line table when asked.
			ISourceLocationProvider sourceLocationProvider = new DwarfParser.DwarfSourceLocationProvider(lineTable, imageSymbol, offset, sizeOfAddress, parser.sectionAtZero);
			// A unit that already has ranges from low/high pc, a range list or the address map
			// defers its provider to the table. Otherwise locations are produced now, and the line
			// table's ranges become the unit's ranges.
			if (compileUnitSymbol.hasRanges()) {
				sourceLocationTable.addSourceLocationProvider(sourceLocationProvider);
			}
			else {
				sourceLocationProvider.provideSourceLocations(sourceLocationTable);
				List<IAddressRange> ranges = lineTable.getRanges();
				if (ranges != null) {
					compileUnitSymbol.setRanges(ranges);
				}
			}
		}
		else{
			// Without a line table, a single source file is registered from the unit name, with
			// the directory added when the name is relative. "main.c" with directory "/src" gives
			// components ["main.c", "/src"].
			String compilationName = compileUnitSymbol.getName();
			List<String> componentNames = null;
			
			if (!Paths.isAbsolute(compilationName) && compilationDirectory.length() > 0) {
				componentNames = new ArrayList<String>(2);
				componentNames.add(compilationName);
				componentNames.add(compilationDirectory);
			}
			else {
				componentNames = new ArrayList<String>(1);
				componentNames.add(0, compilationName);
			}
			
			ISourceFileName sourceFile = new SourceFileName(componentNames);

			sourceLocationTable.addSourceFile(imageSymbol, sourceFile);
		}
		// Macro information is parsed whenever the unit points at it, whether or not a line table
		// exists.
		if (macroInfoOffset != -1) {
			parser.parseMacroInformation(macroImageTable, compileUnitSymbol, macroInfoOffset);
		}
		// save compilation directory
		setCompilationDirectoryProperty(compileUnitSymbol, compilationDirectory);
		
		// Null when no line table was parsed. The caller stores it in the unit's HeaderInfo
		// anyway.
		return lineTable;
	}
	
	/**
	 * The enumeration parent's type and size decide how the enumerator's constant is typed and
	 * sized.
	 */
	private void processEnumerator(IExecutionContext executionContext, ISymbol ValueSymbol, List<DwarfValue> values) throws DebugException, IOException {
		// enumerator symbols get their type from the enumeration type (parent)
		ISymbol enumerationTypeSymbol = ValueSymbol.getParentSymbol();
		
		setConstantLocationAndType(executionContext, ValueSymbol, values, enumerationTypeSymbol);
	}
	
	/**
	 * The symbol is both value holder and type holder, so its own DW_AT_type or size attributes
	 * decide the value's width.
	 */
	private void processVariableParameter(IExecutionContext executionContext, ISymbol ValueSymbol, List<DwarfValue> values) throws DebugException, IOException {
		// variable or parameter symbols only get type/locations from themself
		setConstantLocationAndType(executionContext, ValueSymbol, values, ValueSymbol);
	}
	
	/**
	 * A parameter named "this" that is marked artificial and sits under a function or inlined
	 * function is flagged as this. It becomes the function's object pointer unless
	 * DW_AT_object_pointer already set one.
	 */
	private void processParameter(IParameterSymbol parm) throws PropertyException, SymbolException, DebugException {
		// check to see if the parameter is actually the object pointer
		if (    parm.getKind() == SymbolKinds.PARAMETER
			 && parm.getName().equals("this")
			 && parm.hasArtificial()
			 && parm.getArtificial()
			 && parm.getParentSymbol() != null) {
			
			switch (parm.getParentSymbol().getKind()) {
			case SymbolKinds.FUNCTION: // subprogram
			case SymbolKinds.INLINED_FUNCTION: // inlined subroutine
				parm.setThis(true);
				IFunctionSymbol  func= parm.getParentSymbol().asFunctionSymbol();
			
				if( !func.hasObjectPointer() ) {
					// if it has not been set yet we should do so.
					func.setObjectPointer(parm);
				}
			}
		}
	}
	
	/**
	 * Template value parameters carry their value in DW_AT_const_value and are typed by
	 * themselves.
	 */
	private void processTemplateValueParameter(IExecutionContext executionContext, ISymbol symbol, List<DwarfValue> values) throws DebugException, IOException {
		// template value parameter symbols only get type/locations from themself
		setConstantLocationAndType(executionContext, symbol, values, symbol);
	}
	
	/**
	 * Turns DW_AT_const_value into a location that yields the constant itself. When the type
	 * holder has no type, it first picks an integer base type from its size and signedness.
	 */
	private void setConstantLocationAndType(IExecutionContext executionContext, ISymbol ValueSymbol, List<DwarfValue> values, ISymbol typeHolderSymbol) throws DebugException, IOException {
		DwarfValue valueAttribute = null;
		int sizeOfValue = -1;
		boolean signed = false;
		
		// If DW_AT_const_value occurs more than once, the last one wins.
		for (DwarfValue value : values) {
			switch (value.getName()) {
				case 28: // DW_AT_const_value
					valueAttribute = value;
					signed = value.isSigned();
					break;
			}
		}
		
		// Entries without a constant value keep whatever location they already have.
		if (valueAttribute == null) {
			return;
		}
		
		// try and use size information from given type (if we have it!)
		if (!typeHolderSymbol.getProperties().hasType()) {
			if (typeHolderSymbol.getProperties().hasContainerSizeInBits()) {
				sizeOfValue = (int) typeHolderSymbol.getProperties().getContainerSizeInBits(symbolContext).readTypedAsLong(executionContext);
			}
			else if (typeHolderSymbol.getProperties().hasSizeInBits()) {
				sizeOfValue = (int) typeHolderSymbol.getProperties().getSizeInBits(symbolContext).readTypedAsLong(executionContext);
			}
			else {
				// default to int if we have no type information!
				sizeOfValue = 32;
			}
			
			// set the type
			if (signed) {
				switch (sizeOfValue) {
					case 8:
						typeHolderSymbol.getProperties().setType(charSymbol);
						break;
					case 16:
						typeHolderSymbol.getProperties().setType(shortSymbol);
						break;
					case 32:
						typeHolderSymbol.getProperties().setType(intSymbol);
						break;
					case 64:
						typeHolderSymbol.getProperties().setType(longlongSymbol);
						break;
				}
			}
			else {
				switch (sizeOfValue) {
					case 8:
						typeHolderSymbol.getProperties().setType(unsignedCharSymbol);
						break;
					case 16:
						typeHolderSymbol.getProperties().setType(unsignedShortSymbol);
						break;
					case 32:
						typeHolderSymbol.getProperties().setType(unsignedIntSymbol);
						break;
					case 64:
						typeHolderSymbol.getProperties().setType(unsignedLonglongSymbol);
						break;
				}
			}
		}			
		
		// work out value
		final long value;
		
		// A constant-class value is used directly, including signed LEB128 data.
		if (valueAttribute.isConstant()) {
			value = valueAttribute.getConstant();
		}
		else if (valueAttribute.isBlock()) {
			// A block value is decoded with the width of the type holder's type. Without a type,
			// typeSize stays -1 and the default case below returns.
			int typeSize = -1;
			
			if (typeHolderSymbol.getProperties().hasType()) {
				typeSize = (int) SymbolUtil.getSymbolSize(typeHolderSymbol.getProperties().getType(), symbolContext);
			}
			
			DwarfBuffer block = valueAttribute.getBlock();
			
			// The block must hold at least sizeOfValue bits. When a type was already present,
			// sizeOfValue stays -1 and this check passes.
			if (block.remaining() * 8 < sizeOfValue) {
				// not enough data in block
				return;
			}
			
			byte[] bytes;
			// Only 8-, 16-, 32- and 64-bit types are decoded. Any other width leaves the location
			// unset.
			switch (typeSize) {
				case 8:
					bytes = new byte[] { (byte)block.readUnsignedByte() };
					break;
				case 16:
					bytes = ByteManipulator.bytesFromShort((short)block.read2UnsignedBytes());
					break;
				case 32:
					bytes = ByteManipulator.bytesFromInt((int)block.read4UnsignedBytes());
					break;
				case 64:
					bytes = ByteManipulator.bytesFromLong(block.read8UnsignedBytes());
					break;
				default:
					return;
			}
			
			// The bytes read from the block are packed back into a long with ByteManipulator.
			value = ByteManipulator.longFromBytes(bytes);
		}
		else {
			return;
		}
		
		// actually set value location
		ILocationDescription loc = new ILocationDescription() {
			@Override
			public IExpressionValue evaluate(ISymbolContext context,
					ITypeSymbol type) throws DebugException, TargetException {
				ExpressionLocationFactory fact = new ExpressionLocationFactory();
				byte[] bytes;
				int typeSize = (int) SymbolUtil.getSymbolSize(type, context);
				
				switch (typeSize) {
					case 8:
						bytes = new byte[] { (byte)value };
						break;
					case 16:
						bytes = ByteManipulator.bytesFromShort((short)value);
						break;
					case 32:
						bytes = ByteManipulator.bytesFromInt((int)value);
						break;
					case 64:
						bytes = ByteManipulator.bytesFromLong(value);
						break;
					default:
						return null;
				}
				
				// The result is a value location built from the bytes, not a reference to target
				// memory.
				return fact.createValueLocation(context, type, typeSize, typeSize, 0L, bytes);
			}			
		};
		// Replaces any location set earlier from DW_AT_location.
		ValueSymbol.getProperties().setLocation(loc);
	}

	/**
	 * Computes a subrange's bounds, filling in a default lower bound and deriving an upper bound
	 * from DW_AT_count when needed.
	 */
	private void processSubrangeType(ISubrangeTypeSymbol subrangeTypeSymbol, List<DwarfValue> values) throws DebugException {
		Long lowerBound = null;
		Long count = null;
		DwarfValue upperBound = null;
		
		for (DwarfValue value : values) {
			switch (value.getName()) {
				case 34: // DW_AT_lower_bound
					if (value.isConstant())
					{
						lowerBound = value.getConstant();
					}
					break;
				case 47: // DW_AT_upper_bound
					upperBound = value;
					break;
				case 55: // DW_AT_count
					if (value.isConstant())
					{
						count = value.getConstant();
					}
					break;
			}
		}
		
		ISymbolProperties props = subrangeTypeSymbol.getProperties();
		
		// Without a constant lower bound, the default comes from the nearest symbol with a
		// language: 1 for Ada, Fortran, COBOL, Modula and Pascal, and 0 for others or when no
		// language is found.
		if (lowerBound == null) {
			ISymbol languageSymbol = searchForSymbolWithProperty(subrangeTypeSymbol, SymbolProperties.LANGUAGE);
			ICompilationUnitSymbol compilationUnitSymbol = languageSymbol != null ? languageSymbol.asCompilationUnitSymbol() : null;
			if (compilationUnitSymbol != null) {
				switch (compilationUnitSymbol.getLanguage()) {
					case ADA:
					case FORTRAN:
					case COBOL:
					case MODULA:
					case PASCAL:
						lowerBound = 1L;
						break;
					default:
						lowerBound = 0L;
						break;
				}
			}
			else {
				lowerBound = 0L;
			}
			props.setLowerBound(getConstvalue(lowerBound));
		}
		
		// A constant upper bound becomes a shared constant expression. Otherwise the bound is read
		// as a block and wrapped as an expression to evaluate at run time.
		if (upperBound != null) {
			if (upperBound.isConstant()) {
				long upper = upperBound.getConstant();
				props.setUpperBound(getConstvalue(upper));
			}
			else {
				DwarfBuffer b = upperBound.getBlock();
				IExpressionDescription desc = new DwarfBufferExpressionDescription(this.baseAddress, b, this.callback); 
				props.setUpperBound(desc);
			}
		} else if (count != null) {
			props.setUpperBound(getConstvalue(lowerBound.longValue() + count.longValue() - 1));
		}
	}

	/**
	 * A float base type named "__fp16" gets the parser's half-precision sub-encoding, if the
	 * parser has one.
	 */
	private void processBaseType(IBaseTypeSymbol baseTypeSymbol, List<DwarfValue> values) throws DebugException {
		if (   baseTypeSymbol.hasEncoding()
			&& baseTypeSymbol.getEncoding() == Encoding.FLOAT
			&& baseTypeSymbol.getName().equals("__fp16")
			&& parser.fp16type!=null) {
			
			baseTypeSymbol.setFloatSubEncoding(parser.fp16type);
		}
	}
	
	/**
	 * A union member with no DW_AT_data_member_location is placed at offset zero, because all
	 * union members share the same start.
	 */
	private void processMember(IFieldSymbol fieldSymbol, List<DwarfValue> values) throws DebugException {
		if (!fieldSymbol.hasMemberLocation()) {
			// union members start at offset zero
			if (fieldSymbol.getParentSymbol().getKind() == SymbolKinds.UNION_TYPE) {
				IMemberLocationDescription memberLoc = new DwarfMemberLocationDescription(fieldSymbol, 0L);
				fieldSymbol.setMemberLocation(memberLoc);
			}
		}
	}
	
	/**
	 * The container size comes from the unit's address size, so 8-byte addresses give 64 bits. It
	 * runs after processAttributes, so it replaces any DW_AT_byte_size size.
	 */
	private void processPointerType(ISymbol pointerTypeSymbol, List<DwarfValue> values, long sizeOfAddressInBytes) throws DebugException {
		pointerTypeSymbol.getProperties().setContainerSizeInBits(getConstvalue(sizeOfAddressInBytes * 8));
		 
		processModifierType(pointerTypeSymbol, values);
	}
	
	/**
	 * Same sizing as processPointerType, using the unit's address size.
	 */
	private void processPointerToMemberType(ISymbol pointerTypeSymbol, List<DwarfValue> values, long sizeOfAddressInBytes) throws DebugException {
		pointerTypeSymbol.getProperties().setContainerSizeInBits(getConstvalue(sizeOfAddressInBytes * 8));
		
		processModifierType(pointerTypeSymbol, values);
	}
	
	/**
	 * A type chain never ends without a type, because a missing target becomes void, as in `const
	 * void`.
	 */
	private void processModifierType(ISymbol modifierSymbol, List<DwarfValue> values) throws DebugException {
		if (!modifierSymbol.getProperties().hasType()) {
			modifierSymbol.getProperties().setType(voidSymbol);
		}
	}


	/**
	 * Creates the symbol for one entry and applies every attribute value to it. A null parent
	 * yields null and creates nothing.
	 */
	private ISymbol processAttributes(IScopeSymbol parentSymbol, int offset, int tag, List<DwarfValue> values, LineTable lineTable, int sizeOfAddress) throws DebugException, IOException {
		if (parentSymbol == null) {
			return null;
		}
		
		int kind = tagToSymbolKind(tag);
		
		// unknown tag
		if (kind == SymbolKinds.UNKNOWN_TAG) {
			// Unknown tags still produce a placeholder symbol, so their children keep a parent.
			return factory.createUnknownSymbol(parentSymbol, null);
		}

		IAddress lowpc = null;
		IAddress highpc = null;
		Long highpcOffset = null;
		// -1 means the entry has no DW_AT_ranges.
		long rangeListPtr = -1;
		
		for (DwarfValue d : values) {
			switch (d.getName()) {
				case 17: // DW_AT_low_pc
					lowpc = d.getAddress();
					break;
				case 18: // DW_AT_high_pc
					if (d.isConstant()) {
						highpcOffset = d.getConstant();
					} else {
						highpc = d.getAddress();
					}
					break;
				case 85: // DW_AT_ranges
					rangeListPtr = d.getRangeListPtr();
					break;
			}
		}
	
		// a constant high_pc is an offset from low_pc
		if (lowpc != null && highpcOffset != null) {
			// A constant high_pc is an offset from low_pc, so low 0x1000 with offset 0x20 gives
			// 0x1020.
			highpc = lowpc.addOffset(highpcOffset.longValue());
		}
		
		List<IAddressRange> ranges = null;
		
		// high_pc is one past the end, so the inclusive range ends one lower: 0x1000 to 0x101f.
		// Only low < high creates a range.
		if (lowpc != null && highpc != null) {	
			int comparison = lowpc.compareTo(highpc);
			if (comparison < 0) {
				IAddressRange range = AddressRangeFactory.getAddressRange(lowpc, highpc.addOffset(-1));
				ranges = Collections.singletonList(range);
			} 
		} else if (rangeListPtr != -1) {
			// the range list is relative to the enclosing compilation unit's address.
			ISymbol compilationUnitSymbol = parentSymbol;
			
			// Walks up to the enclosing compile unit, whose address is the base for the range list
			// offsets.
			while (compilationUnitSymbol != null && compilationUnitSymbol.getKind() != SymbolKinds.COMPILATION_UNIT) {
				compilationUnitSymbol = compilationUnitSymbol.getParentSymbol();
			}

			if (compilationUnitSymbol != null && compilationUnitSymbol.getKind() == SymbolKinds.COMPILATION_UNIT) {
				IAddress baseAddress = SymbolUtil.getAddress(compilationUnitSymbol, symbolContext);
				// The compile unit's address may not be known yet while its own entries are being
				// processed, so the image base address is used instead.
				if (baseAddress == null) {
					baseAddress = this.baseAddress; // fallback value if compilation unit hasn't been fully processed yet
				}
				ranges = rangeParser.getDebugRanges((int)rangeListPtr, baseAddress, parser.sectionAtZero);
			}
		}
		
		// Compile units still without ranges take them from the parser's address map, keyed by the
		// entry offset, when such a map exists.
		if (ranges == null)
		{
			// fall back to the parser's address map for compile units
			if( tag == 17 && this.parser.addressMap !=null)
			{
				ranges = this.parser.addressMap.get(offset);
			}
		}
		
		// The factory gets the computed ranges and the raw values. The loop below then sets the
		// properties, in the order the attributes appear.
		ISymbol symbol = factory.createSymbol(parentSymbol, kind, null, ranges, values);
		
		for (DwarfValue value : values) {
			
			switch (value.getName()) {
				// attributes that are not used
				case 1:   // DW_AT_sibling
				case 25:  // DW_AT_string_length
				case 26:  // DW_AT_common_reference
				case 39:  // DW_AT_prototyped
				case 42:  // DW_AT_return_addr
				case 51:  // DW_AT_address_class
				case 53:  // DW_AT_base_types
				case 61:  // DW_AT_discr_list
				case 68:  // DW_AT_namelist_item
				case 69:  // DW_AT_priority
				case 70:  // DW_AT_segment
				case 75:  // DW_AT_variable_parameter
				case 78:  // DW_AT_allocated
				case 79:  // DW_AT_associated
				case 80:  // DW_AT_data_location
				case 83:  // DW_AT_use_UTF8
				case 86:  // DW_AT_trampoline
				case 90:  // DW_AT_description
				case 91:  // DW_AT_binary_scale
				case 92:  // DW_AT_decimal_scale
				case 93:  // DW_AT_small
				case 94:  // DW_AT_decimal_sign
				case 95:  // DW_AT_digit_count
				case 96:  // DW_AT_picture_string
				case 98:  // DW_AT_threads_scaled
				case 101: // DW_AT_endianity
				case 102: // DW_AT_elemental
				case 104: // DW_AT_recursive
					break;
				case 2: // DW_AT_location
					setLocationProperty(symbol, value, sizeOfAddress);
					break;
				case 3: // DW_AT_name
					setNameProperty(symbol, value);
					break;
				case 9: // DW_AT_ordering
					setArrayOrderProperty(symbol, value);
					break;
				case 11: // DW_AT_byte_size
					// Byte sizes are stored in bits, so 4 becomes 32. Non-constant sizes are
					// dropped.
					if (value.isConstant()) {
						DwarfValue byteSize = new DwarfConstantValue(value.getAttribute(), value.getConstant() * 8);
						setContainerSizeInBitsValue(symbol, byteSize);
					}
					break;
				case 12: // DW_AT_bit_offset
					setOffsetInBitsValue(symbol, value);
					break;
				case 13: // DW_AT_bit_size
					setSizeInBitsValue(symbol, value);
					break;
				case 17: // DW_AT_low_pc
					// low_pc is also the symbol's base address. getBaseAddress and the start scope
					// rely on this value.
					setBaseAddressProperty(symbol, value);
					break;
				case 19: // DW_AT_language
					// Only unit kinds take a language. For any other kind the attribute is
					// ignored.
					switch (symbol.getKind()) {
						case SymbolKinds.COMPILATION_UNIT:
						case SymbolKinds.PARTIAL_UNIT:
							setLanguageProperty(symbol.asCompilationUnitSymbol(), value);
							break;
						case SymbolKinds.TYPE_UNIT:
							setLanguageProperty(symbol.asTypeUnitSymbol(), value);
							break;
					}
					break;
				case 23: // DW_AT_visibility
					setVisibilityProperty(symbol, value);
					break;
				case 24: // DW_AT_import
					setImportProperty(symbol, value);
					break;
				case 27: // DW_AT_comp_dir
					// This may run before DW_AT_name is applied, depending on attribute order.
					// processCompileUnit sets the directory again once the name is known.
					setCompilationDirectoryProperty(symbol.asCompilationUnitSymbol(), value.getString());
					break;
				case 29: // DW_AT_containing_type
					setContainingTypeProperty(symbol, value);
					break;
				case 30: // DW_AT_default_value
					setDefaultValueProperty(symbol, value);
					break;
				case 32: // DW_AT_inline
					// These conversions assume the entry's kind fits the attribute, for example
					// that DW_AT_inline only appears on functions.
					setInlineProperty(symbol.asFunctionSymbol(), value);
					break;
				case 33: // DW_AT_is_optional
					setOptionalProperty(symbol, value);
					break;
				case 34: // DW_AT_lower_bound
					setLowerBoundProperty(symbol, value);
					break;
				case 37: // DW_AT_producer
					setProducerProperty(symbol.asCompilationUnitSymbol(), value);
					break;
				case 44: // DW_AT_start_scope
					setStartScopeProperty(symbol, value);
					break;
				case 46: // DW_AT_bit_stride
					setStrideInBitsValue(symbol, value);
					break;
				case 47: // DW_AT_upper_bound
					setUpperBoundProperty(symbol, value);
					break;
				case 49: // DW_AT_abstract_origin
					// An abstract origin is stored as ABSTRACT_INSTANCE and also recorded for
					// linking to the definition, just as a specification is.
					setReferenceProperty(symbol, SymbolProperties.ABSTRACT_INSTANCE, value);
					// also record the reference for linking up with the definition
					setDefinitionReferenceProperty(symbol, value);
					break;
				case 50: // DW_AT_accessibility
					setAccessProperty(symbol, value);
					break;
				case 52: // DW_AT_artificial
					setArtificalProperty(symbol, value);
					break;
				case 54: // DW_AT_calling_convention
					setCallingConventionProperty(symbol, value);
					break;
				case 56: // DW_AT_data_member_location
					// Converted to a field symbol. The member location replaces any declaration
					// flag.
					setMemberLocationProperty(symbol.asFieldSymbol(), value, sizeOfAddress);
					break;
				case 57: // DW_AT_decl_column
					setSourceColumnProperty(symbol, value);
					break;
				case 58: // DW_AT_decl_file
					setSourceFileProperty(symbol, value, lineTable);
					break;
				case 59: // DW_AT_decl_line
					setSourceLineProperty(symbol, value);
					break;
				case 60: // DW_AT_declaration
					setDeclarationProperty(symbol, value);
					break;
				case 62: // DW_AT_encoding
					// DW_AT_encoding is applied to the symbol viewed as a base type.
					setEncodingProperty(symbol.asTypeSymbol().asBaseTypeSymbol(), value);
					break;
				case 63: // DW_AT_external
					setExternalProperty(symbol, value);
					break;
				case 64: // DW_AT_frame_base
					setFrameBaseProperty(symbol.asFunctionSymbol(), value, sizeOfAddress);
					break;
				case 65: // DW_AT_friend
					setFriendProperty(symbol, value);
					break;
				case 66: // DW_AT_identifier_case
					setIdentifierCaseProperty(symbol, value);
					break;
				case 71: // DW_AT_specification
					setSpecificationProperty(symbol, value);
					break;
				case 72: // DW_AT_static_link
					setStaticLinkProperty(symbol, value, sizeOfAddress);
					break;
				case 73: // DW_AT_type
					setTypeProperty(symbol, value);
					break;
				case 74: // DW_AT_use_location
					setUseLocationProperty(symbol, value, sizeOfAddress);
					break;
				case 76: // DW_AT_virtuality
					setVirtualityProperty(symbol, value);
					break;
				case 77: // DW_AT_vtable_elem_location
					setVTableLocationProperty(symbol, value, sizeOfAddress);
					break;
				case 81: // DW_AT_byte_stride
					if (value.isConstant()) {
						// Byte stride is stored in bits, so a 4-byte stride becomes 32.
						DwarfValue strideSize = new DwarfConstantValue(value.getAttribute(), value.getConstant() * 8);
						setStrideInBitsValue(symbol, strideSize);
					}
					break;
				case 82: // DW_AT_entry_pc
					setEntryAddressProperty(symbol, value);
					break;
				case 84: // DW_AT_extension
					setNamespaceExtensionProperty(symbol, value);
					break;
				case 87: // DW_AT_call_column
					setSourceCallColumnProperty(symbol, value);
					break;
				case 88: // DW_AT_call_file
					setSourceCallFileProperty(symbol, value, lineTable);
					break;
				case 89: // DW_AT_call_line
					setSourceCallLineProperty(symbol, value);
					break;
				case 97: // DW_AT_mutable
					setMutableProperty(symbol, value);
					break;
				case 99: // DW_AT_explicit
					setExplicitProperty(symbol, value);
					break;
				case 100: // DW_AT_object_pointer
					setObjectPointerProperty(symbol.asFunctionTypeSymbol(), value);
					break;
				case 103: // DW_AT_pure
					setPureProperty(symbol, value);
					break;
				default:
					// Unlisted attribute codes are only logged, never rejected.
					if (log.isDebugEnabled()) {
						log.debug("unprocessed variable attribute: " + value);
					}
					break;
			}
		}
		
		return symbol;
	}
	
	/**
	 * Returns a shared integer expression for c and creates it on first use. Repeated sizes and
	 * bounds such as 32 or 0 reuse one object from constsMap.
	 */
	public IExpressionDescription getConstvalue(long c)
	{
		IExpressionDescription s = constsMap.get(Long.valueOf(c));
		
		if (s==null)
		{
			s = ExpressionEvaluatorFactory.createIntExpressionDescription(c);
			constsMap.put( Long.valueOf(c),s );
		}
		return s;
	}

	/**
	 * Starts with the symbol itself and then climbs its parents, returning the first one whose
	 * properties hold key, or null.
	 */
	protected static final ISymbol searchForSymbolWithProperty(ISymbol symbol, SymbolPropertyKey<?> key) throws DebugException {
		ISymbol checkSymbol = symbol;
		while (checkSymbol != null) {
			if (checkSymbol.getProperties().contains(key)) {
				return checkSymbol;
			}
			
			checkSymbol = checkSymbol.getParentSymbol();
		}
		
		return null;
	}

	/**
	 * Starts with the symbol itself and climbs until a symbol of the requested kind is found, or
	 * returns null at the root.
	 */
	protected static final ISymbol searchForSymbolKind(ISymbol symbol, int kind) throws SymbolException {
		ISymbol checkSymbol = symbol;
		while (checkSymbol != null) {
			if (checkSymbol.getKind() == kind) {
				return checkSymbol;
			}
			
			checkSymbol = checkSymbol.getParentSymbol();
		}
		
		return null;
	}
	
	/**
	 * Maps DW_TAG codes to symbol kinds. Both compile units (17) and partial units (60) get
	 * COMPILATION_UNIT. Unlisted tags give UNKNOWN_TAG, for which processAttributes creates a
	 * placeholder symbol.
	 */
	public final int tagToSymbolKind(int tag) {
		int kind = SymbolKinds.UNKNOWN_TAG;
		
		switch (tag) {
			case 1: // DW_TAG_array_type
				kind = SymbolKinds.ARRAY_TYPE;
				break;
			case 2: // DW_TAG_class_type
				kind = SymbolKinds.CLASS_TYPE;
				break;
			case 3: // DW_TAG_entry_point
				kind = SymbolKinds.ENTRY_POINT;
				break;
			case 4: // DW_TAG_enumeration_type
				kind = SymbolKinds.ENUMERATION_TYPE;
				break;
			case 5: // DW_TAG_formal_parameter
				kind = SymbolKinds.PARAMETER;
				break;
			case 8: // DW_TAG_imported_declaration
				kind = SymbolKinds.IMPORTED_DECLARATION;
				break;
			case 10: // DW_TAG_label
				kind = SymbolKinds.LABEL;
				break;
			case 11: // DW_TAG_lexical_block
				kind = SymbolKinds.LEXICAL_BLOCK;
				break;
			case 13: // DW_TAG_member
				kind = SymbolKinds.MEMBER;
				break;
			case 15: // DW_TAG_pointer_type
				kind = SymbolKinds.POINTER_TYPE;
				break;
			case 16: // DW_TAG_reference_type
				kind = SymbolKinds.REFERENCE_TYPE;
				break;
			case 17: // DW_TAG_compile_unit
				kind = SymbolKinds.COMPILATION_UNIT;
				break;
			case 18: // DW_TAG_string_type
				kind = SymbolKinds.STRING_TYPE;
				break;
			case 19: // DW_TAG_structure_type
				kind = SymbolKinds.STRUCTURE_TYPE;
				break;
			case 21: // DW_TAG_subroutine_type
				kind = SymbolKinds.FUNCTION_TYPE;
				break;
			case 22: // DW_TAG_typedef
				kind = SymbolKinds.TYPEDEF;
				break;
			case 23: // DW_TAG_union_type
				kind = SymbolKinds.UNION_TYPE;
				break;
			case 24: // DW_TAG_unspecified_parameters
				kind = SymbolKinds.UNSPECIFIED_PARAMETERS;
				break;
			case 28: // DW_TAG_inheritance
				kind = SymbolKinds.INHERITANCE;
				break;
			case 29: // DW_TAG_inlined_subroutine
				kind = SymbolKinds.INLINED_FUNCTION;
				break;
			case 31: // DW_TAG_ptr_to_member_type
				kind = SymbolKinds.POINTER_TO_MEMBER_TYPE;
				break;
			case 32: // DW_TAG_set_type
				kind = SymbolKinds.SET_TYPE;
				break;
			case 33: // DW_TAG_subrange_type
				kind = SymbolKinds.SUBRANGE_TYPE;
				break;
			case 34: // DW_TAG_with_stmt
				kind = SymbolKinds.WITH_STATEMENT;
				break;
			case 36: // DW_TAG_base_type
				kind = SymbolKinds.BASE_TYPE;
				break;
			case 37: // DW_TAG_catch_block
				kind = SymbolKinds.CATCH_BLOCK;
				break;
			case 38: // DW_TAG_const_type
				kind = SymbolKinds.CONST_TYPE;
				break;
			case 39: // DW_TAG_constant
				kind = SymbolKinds.CONSTANT;
				break;
			case 40: // DW_TAG_enumerator
				kind = SymbolKinds.ENUMERATOR;
				break;
			case 41: // DW_TAG_file_type
				kind = SymbolKinds.FILE_TYPE;
				break;
			case 42: // DW_TAG_friend
				kind = SymbolKinds.FRIEND;
				break;
			case 45: // DW_TAG_packed_type
				kind = SymbolKinds.PACKED_TYPE;
				break;
			case 46: // DW_TAG_subprogram
				kind = SymbolKinds.FUNCTION;
				break;
			case 47: // DW_TAG_template_type_parameter
				kind = SymbolKinds.TEMPLATE_TYPE_PARAMETER;
				break;
			case 48: // DW_TAG_template_value_parameter
				kind = SymbolKinds.TEMPLATE_VALUE_PARAMETER;
				break;
			case 49: // DW_TAG_thrown_type
				kind = SymbolKinds.THROWN_TYPE;
				break;
			case 50: // DW_TAG_try_block
				kind = SymbolKinds.TRY_BLOCK;
				break;
			case 52: // DW_TAG_variable
				kind = SymbolKinds.VARIABLE;
				break;
			case 53: // DW_TAG_volatile_type
				kind = SymbolKinds.VOLATILE_TYPE;
				break;
			case 55: // DW_TAG_restrict_type
				kind = SymbolKinds.RESTRICT_TYPE;
				break;
			case 57: // DW_TAG_namespace
				kind = SymbolKinds.NAMESPACE;
				break;
			case 58: // DW_TAG_imported_module
				kind = SymbolKinds.IMPORTED_MODULE;
				break;
			case 59: // DW_TAG_unspecified_type
				kind = SymbolKinds.UNSPECIFIED_TYPE;
				break;
			case 60: // DW_TAG_partial_unit
				kind = SymbolKinds.COMPILATION_UNIT;
				break;
			case 61: // DW_TAG_imported_unit
				kind = SymbolKinds.IMPORTED_UNIT;
				break;
			case 64: // DW_TAG_shared_type
				kind = SymbolKinds.SHARED_TYPE;
				break;
			case 65: // DW_TAG_type_unit
				kind = SymbolKinds.TYPE_UNIT;
				break;
			case 66: // DW_TAG_rvalue_reference_type
				kind = SymbolKinds.RVALUE_REFERENCE_TYPE;
				break;
			// Unlisted tags are logged at debug level and mapped to UNKNOWN_TAG, not rejected.
			default:
				if (log.isDebugEnabled()) {
					log.debug("ignoring tag: " +tag);
				}
				kind = SymbolKinds.UNKNOWN_TAG;
				break;
		}
		
		return kind;
	}
}
