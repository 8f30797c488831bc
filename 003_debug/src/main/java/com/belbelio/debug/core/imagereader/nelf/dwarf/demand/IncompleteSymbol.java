/*
 * Stands in for a DWARF debugging information entry whose symbol has not been built yet, putting
 * off parsing until a caller needs more than its kind or parent. Construction registers the
 * placeholder in the parser's incompleteSymbols under the entry's start offset. completeSymbol
 * later seeks the unit's section to that entry, reads its attribute values and has the parser
 * build the real symbol. It then caches that symbol in symbolMap, attaches a child provider when
 * the abbreviation has children, and resolves any pending definition at that offset. Most ISymbol
 * methods complete first and forward to the built symbol, so only the first such call pays for
 * parsing. getKind, getParentSymbol, setParentSymbol, erase, toString and the two child methods
 * answer without parsing.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.demand;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.dwarf.info.Abbreviation;
import com.belbelio.debug.core.imagereader.nelf.dwarf.info.HeaderInfo;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAggregateTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICatchBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.IClassTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICodeObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IConstTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IConstantSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICurrentExecutionContextSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICurrentVmidSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDataObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDebugSymbolsSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDerivedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IElfSectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEntryPointSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumerationTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumeratorSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFileSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFriendSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbolsSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImportedDeclarationSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImportedModuleSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImportedUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInheritanceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInlinedFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInterpreterFrameSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInterpreterUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILabelSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILexicalBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.INamespaceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPackedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPltObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRValueReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRegisterGroupSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSetSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRestrictTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISetTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISharedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStringTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITemplateTypeParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITemplateValueParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IThrownTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITryBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypedefSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedParametersSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantPartSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVolatileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IWithStatementSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.util.Tuple;

import java.util.List;

/**
 * Holds just enough to find and decode one entry later: the unit header, the abbreviation already
 * read for it, and the offsets that bound it. Package-private, so only code in this package
 * constructs it. The section position and the parser's maps are shared with DwarfDemandLoadParser,
 * so completing a placeholder changes state that other readers of the same unit see.
 */
class IncompleteSymbol implements ISymbol
{

	/**
	 * Unit header whose section is seeked and read during completion. It also supplies the
	 * seekAdjustment that turns startOffset into a section position, and it is passed to both
	 * readTag and processDebuggingInformationEntry.
	 */
	private final HeaderInfo info;

	/**
	 * Not final because setParentSymbol may replace it. Whatever value it holds when
	 * completeSymbol runs is the parent handed to processDebuggingInformationEntry, and
	 * getParentSymbol returns it without parsing.
	 */
	private IScopeSymbol parentSymbol;

	/**
	 * Its tag drives getKind and is the tag passed when the symbol is built. Its hasChildren flag
	 * decides whether a child provider is attached to the built symbol.
	 */
	private final Abbreviation abbreviation;

	/**
	 * The one key shared by incompleteSymbols, symbolMap and unresolvedDefinitions for this entry.
	 * Completion seeks to this value minus the unit's seekAdjustment rather than to the value
	 * itself.
	 */
	private final int startOffset;

	/**
	 * Used only as the limit handed to the DwarfSymbolProvider that completeSymbol creates for
	 * entries with children. It is never read otherwise.
	 */
	private final int endOffset;

	/**
	 * Owner of the shared maps and of the reading, building and tag-mapping routines this class
	 * calls.
	 */
	private final DwarfDemandLoadParser parser;

	/**
	 * The parser is dereferenced at once to register the placeholder, so it must not be null. A
	 * second placeholder built for the same offset replaces the first one in incompleteSymbols.
	 */
	IncompleteSymbol(HeaderInfo info, IScopeSymbol parentSymbol, Abbreviation abbreviation, int startOffset,
			int endOffset, DwarfDemandLoadParser parser)
	{
		this.info = info;
		this.parentSymbol = parentSymbol;
		this.abbreviation = abbreviation;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.parser = parser;

		// Put the symbol into the map so that any references to the
		// symbol will find this IncompleteSymbol instead of another.
		parser.incompleteSymbols.put(startOffset, this);
	}

	/**
	 * We need to delete the incomplete symbol.
	 */
	@Override
	public void erase() throws DebugException
	{
		// Only the placeholder entry is dropped. A symbol already built and cached in symbolMap
		// under the same offset stays there. After completion this finds nothing to drop, because
		// completeSymbol has already taken the entry out of incompleteSymbols.
		this.parser.incompleteSymbols.remove(this.startOffset);
	}

	/**
	 * Completing first means the children come from the built symbol. When the abbreviation has
	 * children, the provider attached during completion supplies them; this placeholder keeps no
	 * child list of its own.
	 */
	@Override
	public List<ISymbol> findChildSymbols(ISymbolFilter filter) throws DebugException
	{
		ISymbol symbol = completeSymbol();

		return symbol.findChildSymbols(filter);
	}

	/**
	 *
	 * See {@link ISymbol#findParentSymbol(ISymbolFilter)}
	 */
	@Override
	public IScopeSymbol findParentSymbol(ISymbolFilter filter) throws DebugException
	{
		// Unlike getParentSymbol, this search runs on the built symbol, so it parses the entry
		// even though the direct parent is already held in this placeholder.
		ISymbol symbol = completeSymbol();

		return symbol.findParentSymbol(filter);
	}

	/**
	 * Answered from the abbreviation tag already in hand, so asking for the kind never seeks the
	 * section or builds the symbol. A SymbolException from tagToSymbolKind passes through as is,
	 * not wrapped the way completeSymbol wraps its failures.
	 */
	@Override
	public int getKind() throws SymbolException
	{
		return parser.tagToSymbolKind(abbreviation.tag);
	}

	@Override
	public String getName() throws DebugException
	{
		// Names are carried in attribute values that are read only when the entry is parsed, so
		// even a plain name lookup forces completion.
		ISymbol symbol = completeSymbol();
		return symbol.getName();

	}

	/**
	 * Returns the stored parent without parsing. setParentSymbol changes only this field, so after
	 * completion this value and the built symbol's own parent can differ if the setter was called
	 * later.
	 */
	@Override
	public IScopeSymbol getParentSymbol() throws SymbolException
	{
		return parentSymbol;
	}

	@Override
	public ISymbolProperties getProperties() throws DebugException
	{
		// The properties returned belong to the built symbol. Completion has already set the child
		// provider on them when the abbreviation has children, so child loading goes through these
		// properties.
		ISymbol symbol = completeSymbol();
		return symbol.getProperties();
	}

	/**
	 * Builds the real symbol for this offset using symbolMap as the cache. The first successful
	 * call parses and stores the symbol; every later call returns the stored one, whether it comes
	 * from this placeholder or another at the same offset. A failed attempt stores nothing, so the
	 * next call tries again. Every failure, including a SymbolException raised inside, is
	 * rewrapped so callers see one error naming the section and offset.
	 */
	ISymbol completeSymbol() throws SymbolException
	{
		// Check to see if the symbol has already been created.
		ISymbol symbol = parser.symbolMap.get(startOffset);
		// Only this branch moves the shared section. For example, startOffset 0x1040 with
		// seekAdjustment 0x1000 gives section position 0x40. readTag reads the entry there, but
		// only its values list is used: the tag passed on is the one already held in abbreviation.
		// The position just past the entry is saved and restored after processing, so the stream
		// ends at the end of this entry, not where it was before the call.
		if (symbol == null)
		{
			// Create the symbol and store it in the map.
			try
			{
				// Reposition the data stream to the start of the debugging information entry.
				info.getSection().position(startOffset - info.getCompileUnitHeader().seekAdjustment);
				// Read the information entry.
				Tuple<Abbreviation, List<DwarfValue>> tagResult = parser.readTag(info, false);
				// As the position has been tracked in the code, remove the now
				// complete symbol from the incomplete map before calling
				// processDebuggingInformationEntry().
				parser.incompleteSymbols.remove(startOffset);
				// For the processDebuggingInformationEntry() to work correctly requires
				// that the data stream be at the end of the information entry.
				int offset = info.getSection().position();
				// Process the information entry to create the symbol.
				Tuple<ISymbol, HeaderInfo> result = parser.processDebuggingInformationEntry(info, parentSymbol,
						startOffset, abbreviation.tag, tagResult.tb);
				// Return the stream to the correct position.
				info.getSection().position(offset);
				// Only the symbol half of the result is kept here; the HeaderInfo half goes to the
				// child provider below. The symbol is stored in symbolMap before the provider is
				// attached and definitions are resolved. A lookup at this offset during those
				// steps therefore returns this symbol instead of parsing the entry again.
				symbol = result.ta;
				// Add the symbol to the demand loader map.
				parser.symbolMap.put(startOffset, symbol);
				// If the new symbol has children.
				if (abbreviation.hasChildren == 1)
				{
					// Create a lazy parsing symbol provider to add its children.
					DwarfDemandLoadParser.DwarfSymbolProvider provider = parser.new DwarfSymbolProvider(result.tb,
							endOffset);
					// hasChildren is compared with exactly 1, and a childless entry gets no
					// provider at all. The provider receives the header returned by processing
					// together with endOffset, and is installed on the built symbol's properties,
					// not on this placeholder.
					symbol.getProperties().setProvider(provider);
				}

				// Do we need to resolve any definitions as a result of creating this symbol?
				DwarfDemandLoadParser.UnresolvedDefinition unresolvedDefinition = parser.unresolvedDefinitions
						.get(startOffset);
				// unresolvedDefinitions is keyed by the same start offset. A definition waiting on
				// this entry is resolved only now that the built symbol sits in symbolMap. The
				// pending entry is looked up here, not removed.
				if (unresolvedDefinition != null)
				{
					unresolvedDefinition.resolve();
				}
			} catch (Exception e)
			{
				// The offset is written in hex with a 0x prefix: a failure at startOffset 4160
				// reports .debug_info and 0x1040. The original exception is kept as the cause.
				throw new SymbolException(
						Messages.DWARF_DEMAND_LOADING_ERROR.format(".debug_info", //$NON-NLS-1$
								"0x" + Long.toHexString(startOffset)), //$NON-NLS-1$
						e);
			}
		}
		return symbol;
	}

	/**
	 * Formats without parsing, so printing a placeholder never moves the section or touches the
	 * maps. For example, startOffset 4160 prints as Incomplete DWARF Symbol(offset = 0x1040).
	 */
	@Override
	public String toString()
	{
		return "Incomplete DWARF Symbol(offset = 0x" + Long.toHexString(startOffset) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Neither completes the entry nor forwards to the built symbol. The built symbol's children
	 * come from its own provider.
	 */
	public void removeChildSymbol(ISymbol child) throws DebugException
	{
		// Do nothing.
	}

	/**
	 * Replaces only the stored parent, without parsing. If this is called before completion, the
	 * built symbol is created under the new parent; afterwards it has no effect on the built
	 * symbol.
	 */
	@Override
	public void setParentSymbol(IScopeSymbol newParent) throws DebugException
	{
		this.parentSymbol = newParent;
	}

	/**
	 * Also does nothing: it neither completes the entry nor passes the child on, so a child given
	 * here is not kept anywhere.
	 */
	public void addChildSymbol(ISymbol symbol) throws DebugException
	{
		// Do nothing.
	}

	/**
	 * Each conversion from here on completes first and returns whatever the built symbol's own
	 * conversion returns. The answer therefore depends on the symbol
	 * processDebuggingInformationEntry created, not on this placeholder's class.
	 */
	@Override
	public ITypeSymbol asTypeSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asTypeSymbol();
	}

	@Override
	public ITypeUnitSymbol asTypeUnitSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asTypeUnitSymbol();
	}

	@Override
	public IImageSymbol asImageSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asImageSymbol();
	}

	@Override
	public IScopeSymbol asScopeSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asScopeSymbol();
	}

	@Override
	public IVariableSymbol asVariableSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asVariableSymbol();
	}

	@Override
	public IFunctionSymbol asFunctionSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asFunctionSymbol();
	}

	@Override
	public ICompilationUnitSymbol asCompilationUnitSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asCompilationUnitSymbol();
	}

	@Override
	public IFileSymbol asFileSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asFileSymbol();
	}

	@Override
	public boolean isScopeSymbol() throws DebugException
	{
		// Even this yes-or-no test parses the entry. The tag, which getKind reads without parsing,
		// is not consulted here.
		ISymbol symbol = completeSymbol();
		return symbol.isScopeSymbol();
	}

	@Override
	public IInlinedFunctionSymbol asInlinedFunctionSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asInlinedFunctionSymbol();
	}

	@Override
	public IElfSectionSymbol asElfSectionSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asElfSectionSymbol();
	}

	@Override
	public IAddressRangeScopeSymbol asAddressRangeScopeSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asAddressRangeScopeSymbol();
	}

	@Override
	public IParameterSymbol asParameterSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asParameterSymbol();
	}

	@Override
	public IMemberSymbol asMemberSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asMemberSymbol();
	}

	@Override
	public IInheritanceSymbol asInheritanceSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asInheritanceSymbol();
	}

	@Override
	public IDebugSymbolsSymbol asDebugSymbolsSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asDebugSymbolsSymbol();
	}

	@Override
	public IImageSymbolsSymbol asImageSymbolsSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asImageSymbolsSymbol();
	}

	@Override
	public ILexicalBlockSymbol asLexicalBlockSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asLexicalBlockSymbol();
	}

	@Override
	public INamespaceSymbol asNamespaceSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asNamespaceSymbol();
	}

	@Override
	public IRootSymbol asRootSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asRootSymbol();
	}

	@Override
	public IRegisterSymbol asRegisterSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asRegisterSymbol();
	}

	@Override
	public IObjectSymbol asObjectSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asObjectSymbol();
	}

	@Override
	public void setName(String name) throws DebugException
	{
		// The new name is set on the built symbol, which symbolMap holds. The change is therefore
		// seen by later callers of this placeholder and of the cached symbol alike.
		ISymbol symbol = completeSymbol();
		symbol.setName(name);
	}

	@Override
	public IFieldSymbol asFieldSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asFieldSymbol();
	}

	@Override
	public IImportedModuleSymbol asImportedModuleSymbol() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.asImportedModuleSymbol();
	}

	@Override
	public boolean getArtificial() throws DebugException
	{
		// The artificial flag, its setter and hasArtificial all act on the built symbol after
		// completion; this placeholder stores none of them.
		ISymbol symbol = completeSymbol();
		return symbol.getArtificial();
	}

	@Override
	public void setArtificial(boolean artificial) throws DebugException
	{
		ISymbol symbol = completeSymbol();
		symbol.setArtificial(artificial);
	}

	@Override
	public boolean hasArtificial() throws DebugException
	{
		ISymbol symbol = completeSymbol();
		return symbol.hasArtificial();
	}

	@Override
	public boolean getCaseInsensitiveName() throws DebugException
	{
		// From here on, delegation is written as one chained call. It has the same effect as the
		// two-step form above, including the rewrapped SymbolException when parsing fails.
		return completeSymbol().getCaseInsensitiveName();
	}

	@Override
	public void setCaseInsensitiveName(Boolean caseInsensitiveName) throws DebugException
	{
		// The boxed Boolean is handed to the built symbol unchanged, so how a null value is
		// treated is up to that symbol.
		completeSymbol().setCaseInsensitiveName(caseInsensitiveName);
	}

	@Override
	public boolean hasCaseInsensitiveName() throws DebugException
	{
		return completeSymbol().hasCaseInsensitiveName();
	}

	@Override
	public ICatchBlockSymbol asCatchBlockSymbol() throws DebugException
	{
		// The conversions for blocks, constants, entry points, imports, templates, variants and
		// similar kinds that follow all complete then forward. Each fails with the same wrapped
		// SymbolException when the entry cannot be parsed.
		return completeSymbol().asCatchBlockSymbol();
	}

	@Override
	public ICodeObjectSymbol asCodeObjectSymbol() throws DebugException
	{
		return completeSymbol().asCodeObjectSymbol();
	}

	@Override
	public IConstantSymbol asConstantSymbol() throws DebugException
	{
		return completeSymbol().asConstantSymbol();
	}

	@Override
	public IDataObjectSymbol asDataObjectSymbol() throws DebugException
	{
		return completeSymbol().asDataObjectSymbol();
	}

	@Override
	public IEntryPointSymbol asEntryPointSymbol() throws DebugException
	{
		return completeSymbol().asEntryPointSymbol();
	}

	@Override
	public IEnumeratorSymbol asEnumeratorSymbol() throws DebugException
	{
		return completeSymbol().asEnumeratorSymbol();
	}

	@Override
	public IImportedDeclarationSymbol asImportedDeclarationSymbol() throws DebugException
	{
		return completeSymbol().asImportedDeclarationSymbol();
	}

	@Override
	public IImportedUnitSymbol asImportedUnitSymbol() throws DebugException
	{
		return completeSymbol().asImportedUnitSymbol();
	}

	@Override
	public IInterpreterUnitSymbol asInterpreterUnitSymbol() throws DebugException
	{
		return completeSymbol().asInterpreterUnitSymbol();
	}

	@Override
	public IInterpreterFrameSymbol asInterpreterFrameSymbol() throws DebugException
	{
		return completeSymbol().asInterpreterFrameSymbol();
	}

	@Override
	public ILabelSymbol asLabelSymbol() throws DebugException
	{
		return completeSymbol().asLabelSymbol();
	}

	@Override
	public IPltObjectSymbol asPltObjectSymbol() throws DebugException
	{
		return completeSymbol().asPltObjectSymbol();
	}

	@Override
	public IRegisterGroupSymbol asRegisterGroupSymbol() throws DebugException
	{
		return completeSymbol().asRegisterGroupSymbol();
	}

	@Override
	public IRegisterSetSymbol asRegisterSetSymbol() throws DebugException
	{
		return completeSymbol().asRegisterSetSymbol();
	}

	@Override
	public ISectionSymbol asSectionSymbol() throws DebugException
	{
		return completeSymbol().asSectionSymbol();
	}

	@Override
	public ITemplateTypeParameterSymbol asTemplateTypeParameterSymbol() throws DebugException
	{
		return completeSymbol().asTemplateTypeParameterSymbol();
	}

	@Override
	public ITemplateValueParameterSymbol asTemplateValueParameterSymbol() throws DebugException
	{
		return completeSymbol().asTemplateValueParameterSymbol();
	}

	@Override
	public IThrownTypeSymbol asThrownTypeSymbol() throws DebugException
	{
		return completeSymbol().asThrownTypeSymbol();
	}

	@Override
	public ITryBlockSymbol asTryBlockSymbol() throws DebugException
	{
		return completeSymbol().asTryBlockSymbol();
	}

	@Override
	public IUnspecifiedParametersSymbol asUnspecifiedParametersSymbol() throws DebugException
	{
		return completeSymbol().asUnspecifiedParametersSymbol();
	}

	@Override
	public IVariantPartSymbol asVariantPartSymbol() throws DebugException
	{
		return completeSymbol().asVariantPartSymbol();
	}

	@Override
	public IVariantSymbol asVariantSymbol() throws DebugException
	{
		return completeSymbol().asVariantSymbol();
	}

	@Override
	public IWithStatementSymbol asWithStatementSymbol() throws DebugException
	{
		return completeSymbol().asWithStatementSymbol();
	}

	@Override
	public boolean isCatchBlockSymbol() throws DebugException
	{
		// Each kind test below parses the entry on its first use. A caller that only needs to
		// branch on category can get it from getKind without that cost.
		return completeSymbol().isCatchBlockSymbol();
	}

	@Override
	public boolean isCodeObjectSymbol() throws DebugException
	{
		return completeSymbol().isCodeObjectSymbol();
	}

	@Override
	public boolean isConstantSymbol() throws DebugException
	{
		return completeSymbol().isConstantSymbol();
	}

	@Override
	public boolean isDataObjectSymbol() throws DebugException
	{
		return completeSymbol().isDataObjectSymbol();
	}

	@Override
	public boolean isEntryPointSymbol() throws DebugException
	{
		return completeSymbol().isEntryPointSymbol();
	}

	@Override
	public boolean isEnumeratorSymbol() throws DebugException
	{
		return completeSymbol().isEnumeratorSymbol();
	}

	@Override
	public boolean isImportedDeclarationSymbol() throws DebugException
	{
		return completeSymbol().isImportedDeclarationSymbol();
	}

	@Override
	public boolean isImportedModuleSymbol() throws DebugException
	{
		return completeSymbol().isImportedModuleSymbol();
	}

	@Override
	public boolean isImportedUnitSymbol() throws DebugException
	{
		return completeSymbol().isImportedUnitSymbol();
	}

	@Override
	public boolean isInheritanceSymbol() throws DebugException
	{
		return completeSymbol().isInheritanceSymbol();
	}

	@Override
	public boolean isInlinedFunctionSymbol() throws DebugException
	{
		return completeSymbol().isInlinedFunctionSymbol();
	}

	@Override
	public boolean isInterpreterUnitSymbol() throws DebugException
	{
		return completeSymbol().isInterpreterUnitSymbol();
	}

	@Override
	public boolean isInterpreterFrameSymbol() throws DebugException
	{
		return completeSymbol().isInterpreterFrameSymbol();
	}

	@Override
	public boolean isLabelSymbol() throws DebugException
	{
		return completeSymbol().isLabelSymbol();
	}

	@Override
	public boolean isLexicalBlockSymbol() throws DebugException
	{
		return completeSymbol().isLexicalBlockSymbol();
	}

	@Override
	public boolean isMemberSymbol() throws DebugException
	{
		return completeSymbol().isMemberSymbol();
	}

	@Override
	public boolean isNamespaceSymbol() throws DebugException
	{
		return completeSymbol().isNamespaceSymbol();
	}

	@Override
	public boolean isObjectSymbol() throws DebugException
	{
		return completeSymbol().isObjectSymbol();
	}

	@Override
	public boolean isParameterSymbol() throws DebugException
	{
		return completeSymbol().isParameterSymbol();
	}

	@Override
	public boolean isPltObjectSymbol() throws DebugException
	{
		return completeSymbol().isPltObjectSymbol();
	}

	@Override
	public boolean isRegisterGroupSymbol() throws DebugException
	{
		return completeSymbol().isRegisterGroupSymbol();
	}

	@Override
	public boolean isRegisterSetSymbol() throws DebugException
	{
		return completeSymbol().isRegisterSetSymbol();
	}

	@Override
	public boolean isRootSymbol() throws DebugException
	{
		return completeSymbol().isRootSymbol();
	}

	@Override
	public boolean isSectionSymbol() throws DebugException
	{
		return completeSymbol().isSectionSymbol();
	}

	@Override
	public boolean isTemplateTypeParameterSymbol() throws DebugException
	{
		return completeSymbol().isTemplateTypeParameterSymbol();
	}

	@Override
	public boolean isTemplateValueParameterSymbol() throws DebugException
	{
		return completeSymbol().isTemplateValueParameterSymbol();
	}

	@Override
	public boolean isThrownTypeSymbol() throws DebugException
	{
		return completeSymbol().isThrownTypeSymbol();
	}

	@Override
	public boolean isTryBlockSymbol() throws DebugException
	{
		return completeSymbol().isTryBlockSymbol();
	}

	@Override
	public boolean isTypeSymbol() throws DebugException
	{
		// Type tests complete the entry like the others. Calling one over many placeholders in
		// turn therefore parses each of them and fills symbolMap as it goes.
		return completeSymbol().isTypeSymbol();
	}

	@Override
	public boolean isUnspecifiedParametersSymbol() throws DebugException
	{
		return completeSymbol().isUnspecifiedParametersSymbol();
	}

	@Override
	public boolean isVariableSymbol() throws DebugException
	{
		return completeSymbol().isVariableSymbol();
	}

	@Override
	public boolean isVariantPartSymbol() throws DebugException
	{
		return completeSymbol().isVariantPartSymbol();
	}

	@Override
	public boolean isVariantSymbol() throws DebugException
	{
		return completeSymbol().isVariantSymbol();
	}

	@Override
	public boolean isWithStatementSymbol() throws DebugException
	{
		return completeSymbol().isWithStatementSymbol();
	}

	@Override
	public boolean isBaseTypeSymbol() throws DebugException
	{
		return completeSymbol().isBaseTypeSymbol();
	}

	@Override
	public boolean isStructTypeSymbol() throws DebugException
	{
		return completeSymbol().isStructTypeSymbol();
	}

	@Override
	public boolean isClassTypeSymbol() throws DebugException
	{
		return completeSymbol().isClassTypeSymbol();
	}

	@Override
	public boolean isUnionTypeSymbol() throws DebugException
	{
		return completeSymbol().isUnionTypeSymbol();
	}

	@Override
	public boolean isEnumerationTypeSymbol() throws DebugException
	{
		return completeSymbol().isEnumerationTypeSymbol();
	}

	@Override
	public boolean isPointerTypeSymbol() throws DebugException
	{
		return completeSymbol().isPointerTypeSymbol();
	}

	@Override
	public boolean isReferenceTypeSymbol() throws DebugException
	{
		return completeSymbol().isReferenceTypeSymbol();
	}

	@Override
	public boolean isRValueReferenceTypeSymbol() throws DebugException
	{
		return completeSymbol().isRValueReferenceTypeSymbol();
	}

	@Override
	public boolean isPointerToMemberTypeSymbol() throws DebugException
	{
		return completeSymbol().isPointerToMemberTypeSymbol();
	}

	@Override
	public boolean isArrayTypeSymbol() throws DebugException
	{
		return completeSymbol().isArrayTypeSymbol();
	}

	@Override
	public boolean isStringTypeSymbol() throws DebugException
	{
		return completeSymbol().isStringTypeSymbol();
	}

	@Override
	public boolean isSetTypeSymbol() throws DebugException
	{
		return completeSymbol().isSetTypeSymbol();
	}

	@Override
	public boolean isFileTypeSymbol() throws DebugException
	{
		return completeSymbol().isFileTypeSymbol();
	}

	@Override
	public boolean isFunctionTypeSymbol() throws DebugException
	{
		return completeSymbol().isFunctionTypeSymbol();
	}

	@Override
	public boolean isSubrangeTypeSymbol() throws DebugException
	{
		return completeSymbol().isSubrangeTypeSymbol();
	}

	@Override
	public boolean isSharedTypeSymbol() throws DebugException
	{
		return completeSymbol().isSharedTypeSymbol();
	}

	@Override
	public IAggregateTypeSymbol asAggregateTypeSymbol() throws DebugException
	{
		// These type conversions return the built symbol's own answer. This placeholder adds no
		// check of its own that the entry's tag is a type tag.
		return completeSymbol().asAggregateTypeSymbol();
	}

	@Override
	public IArrayTypeSymbol asArrayTypeSymbol() throws DebugException
	{
		return completeSymbol().asArrayTypeSymbol();
	}

	@Override
	public IBaseTypeSymbol asBaseTypeSymbol() throws DebugException
	{
		return completeSymbol().asBaseTypeSymbol();
	}

	@Override
	public IClassTypeSymbol asClassTypeSymbol() throws DebugException
	{
		return completeSymbol().asClassTypeSymbol();
	}

	@Override
	public IConstTypeSymbol asConstTypeSymbol() throws DebugException
	{
		return completeSymbol().asConstTypeSymbol();
	}

	@Override
	public IDerivedTypeSymbol asDerivedTypeSymbol() throws DebugException
	{
		return completeSymbol().asDerivedTypeSymbol();
	}

	@Override
	public IEnumerationTypeSymbol asEnumerationTypeSymbol() throws DebugException
	{
		return completeSymbol().asEnumerationTypeSymbol();
	}

	@Override
	public IFileTypeSymbol asFileTypeSymbol() throws DebugException
	{
		return completeSymbol().asFileTypeSymbol();
	}

	@Override
	public IFunctionTypeSymbol asFunctionTypeSymbol() throws DebugException
	{
		return completeSymbol().asFunctionTypeSymbol();
	}

	@Override
	public IPackedTypeSymbol asPackedTypeSymbol() throws DebugException
	{
		return completeSymbol().asPackedTypeSymbol();
	}

	@Override
	public IPointerToMemberTypeSymbol asPointerToMemberTypeSymbol() throws DebugException
	{
		return completeSymbol().asPointerToMemberTypeSymbol();
	}

	@Override
	public IPointerTypeSymbol asPointerTypeSymbol() throws DebugException
	{
		return completeSymbol().asPointerTypeSymbol();
	}

	@Override
	public IQualifiedTypeSymbol asQualifiedTypeSymbol() throws DebugException
	{
		return completeSymbol().asQualifiedTypeSymbol();
	}

	@Override
	public IReferenceTypeSymbol asReferenceTypeSymbol() throws DebugException
	{
		return completeSymbol().asReferenceTypeSymbol();
	}

	@Override
	public IRValueReferenceTypeSymbol asRValueReferenceTypeSymbol() throws DebugException
	{
		return completeSymbol().asRValueReferenceTypeSymbol();
	}

	@Override
	public IRestrictTypeSymbol asRestrictTypeSymbol() throws DebugException
	{
		return completeSymbol().asRestrictTypeSymbol();
	}

	@Override
	public ISetTypeSymbol asSetTypeSymbol() throws DebugException
	{
		return completeSymbol().asSetTypeSymbol();
	}

	@Override
	public ISharedTypeSymbol asSharedTypeSymbol() throws DebugException
	{
		return completeSymbol().asSharedTypeSymbol();
	}

	@Override
	public IStringTypeSymbol asStringTypeSymbol() throws DebugException
	{
		return completeSymbol().asStringTypeSymbol();
	}

	@Override
	public IStructTypeSymbol asStructTypeSymbol() throws DebugException
	{
		return completeSymbol().asStructTypeSymbol();
	}

	@Override
	public IStructuredTypeSymbol asStructuredTypeSymbol() throws DebugException
	{
		return completeSymbol().asStructuredTypeSymbol();
	}

	@Override
	public ISubrangeTypeSymbol asSubrangeTypeSymbol() throws DebugException
	{
		return completeSymbol().asSubrangeTypeSymbol();
	}

	@Override
	public ITypedefSymbol asTypedefSymbol() throws DebugException
	{
		return completeSymbol().asTypedefSymbol();
	}

	@Override
	public IUnionTypeSymbol asUnionTypeSymbol() throws DebugException
	{
		return completeSymbol().asUnionTypeSymbol();
	}

	@Override
	public IUnspecifiedTypeSymbol asUnspecifiedTypeSymbol() throws DebugException
	{
		return completeSymbol().asUnspecifiedTypeSymbol();
	}

	@Override
	public IVolatileTypeSymbol asVolatileTypeSymbol() throws DebugException
	{
		return completeSymbol().asVolatileTypeSymbol();
	}

	@Override
	public boolean isAddressRangeScopeSymbol() throws DebugException
	{
		// Address-range tests and conversions complete the entry as well. Whether a range is
		// present is known only from the built symbol, not from the abbreviation held here.
		return completeSymbol().isAddressRangeScopeSymbol();
	}

	@Override
	public IAddressRangeSymbol asAddressRangeSymbol() throws DebugException
	{
		return completeSymbol().asAddressRangeSymbol();
	}

	@Override
	public boolean isAddressRangeSymbol() throws DebugException
	{
		return completeSymbol().isAddressRangeSymbol();
	}

	@Override
	public ICurrentExecutionContextSymbol asCurrentExecutionContextSymbol() throws DebugException
	{
		// Forwarded like every other conversion. The result is whatever the built symbol's method
		// returns for its kind.
		return completeSymbol().asCurrentExecutionContextSymbol();
	}

	@Override
	public ICurrentVmidSymbol asCurrentVmidSymbol() throws DebugException
	{
		return completeSymbol().asCurrentVmidSymbol();
	}

	@Override
	public IFriendSymbol asFriendSymbol() throws DebugException
	{
		return completeSymbol().asFriendSymbol();
	}

	@Override
	public boolean isCurrentExecutionContextSymbol() throws DebugException
	{
		return completeSymbol().isCurrentExecutionContextSymbol();
	}

	@Override
	public boolean isCurrentVmidSymbol() throws DebugException
	{
		return completeSymbol().isCurrentVmidSymbol();
	}

	@Override
	public boolean isFriendSymbol() throws DebugException
	{
		// Like every forwarding method, a first call here can seek and read the shared section.
		// Code that reads that section must not rely on its position across this call.
		return completeSymbol().isFriendSymbol();
	}

}
