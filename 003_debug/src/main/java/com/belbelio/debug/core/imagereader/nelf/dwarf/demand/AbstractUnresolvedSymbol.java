package com.belbelio.debug.core.imagereader.nelf.dwarf.demand;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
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

import java.util.List;

/**
 * Abstract class intended as base class for DWARF demand loading symbols
 * i.e. those that are resolved on demand. This base simply delegates to 
 * the resolved symbol.
 */
public abstract class AbstractUnresolvedSymbol<T extends ISymbol> implements ISymbol {

	/**
	 * The reference offset of the symbol the be resolved.
	 */
	protected final long offset;
	/**
	 * The associated parser.
	 */
	private final DwarfDemandLoadParser parser;
	
	/**
	 * Construct with reference offset and parser.
	 * 
	 * @param offset The reference offset of the symbol to be resolved.
	 * @param parser The associated parser.
	 */
	AbstractUnresolvedSymbol(long offset, DwarfDemandLoadParser parser) {
		this.offset = offset;
		// The parser stays private and is reached only through demandLoadSymbol, so subclasses can
		// read the offset but must go through resolveSymbol to get at the loaded symbol.
		this.parser = parser;
	}
	
	/**
	 * Fixup reference.
	 * @param fixupType The resolve DWARF symbol
	 */
	protected abstract void fixupReference(T fixupType) throws DebugException;


	/**
	 * Attempts to resolve the symbol entry. If it cannot be resolved an exception is thrown. If it can
	 * be resolved it will be returned and the {@link #fixupReference(Object) fixupReference} method will
	 * be invoked.
	 * 
	 * @return The resolved symbol.
	 * @throws SymbolException If the symbol cannot be resolved.
	 */
	protected T resolveSymbol() throws DebugException {	
		//
		// Attempt to resolve the type and assign to field
		ISymbol symbol = demandLoadSymbol();
		//
		// If null the type could not be resolved so throw an exception
		if (symbol == null) {
			// format the offset
			String offStr = "0x" + Long.toHexString(offset); //$NON-NLS-1$
			// Worked example: offset 4660 gives offStr "0x1234", and the message is formatted with
			// the section name ".debug_info" and that string. A null result is the only case
			// resolveSymbol turns into its own exception; exceptions from the parser or from
			// either subclass hook propagate unchanged.
			throw new SymbolException(Messages.DWARF_DEMAND_LOADING_ERROR.format(".debug_info", offStr)); //$NON-NLS-1$
		} else {
			// fixUpType turns the plain ISymbol from the parser into the subclass's type T, and
			// how it does so is left to the subclass. A DebugException thrown here ends resolution
			// before fixupReference runs, so no reference is patched for that call.
			T fixupType = fixUpType(symbol);
			// patch forward reference
			fixupReference(fixupType);
			
			// fixupReference has already run by this point, so the caller receives a symbol whose
			// referrer was patched first. Because nothing is stored in this object, a later call
			// repeats load, conversion and patching, so subclass versions of both hooks must cope
			// with being called more than once for the same offset.
			return fixupType;
		}
	}
	
	/**
	 * Subclass hook that maps the loaded symbol to T. It only ever receives a non-null symbol,
	 * since resolveSymbol rejects null before calling it.
	 */
	protected abstract T fixUpType(ISymbol symbol) throws DebugException;
	
	/**
	 * This method will demand load the symbol referenced by the offset
	 * 
	 * @return The object read from the cache or previously read.
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	private ISymbol demandLoadSymbol() throws PropertyException, DebugException {
		// The parser's answer is the only source of the resolved symbol, and resolveSymbol reads a
		// null return as "could not be resolved". PropertyException and DebugException thrown by
		// the parser pass straight through to the caller.
		return parser.demandLoadSymbol(offset);
	}

	/*
	 * The following methods merely resolve the symbol reference and then delegate to the resolved
	 * symbol.
	 * 
	 */
	@Override
	public void erase() throws DebugException {
		ISymbol type = resolveSymbol();
		type.erase();
	}
	@Override
	public List<ISymbol> findChildSymbols(ISymbolFilter filter) throws DebugException {
		// The child search runs on the resolved symbol with the caller's filter unchanged, and its
		// list is returned as that symbol produced it.
		ISymbol type = resolveSymbol();
		return type.findChildSymbols(filter);
	}
	@Override
	public IScopeSymbol findParentSymbol(ISymbolFilter filter) throws DebugException {
		ISymbol type = resolveSymbol();
		return type.findParentSymbol(filter);
	}
	@Override
	public int getKind() throws SymbolException {	
		ISymbol type;
		try {
			// getKind declares only SymbolException, so any DebugException raised while resolving,
			// parser failures included, must be caught here and rethrown.
			type = resolveSymbol();
		} catch (DebugException e) {
			// Unlike resolveSymbol, this message shows the offset without a "0x" prefix: offset
			// 4660 appears as "1234". The key is DWARF_PARSING_ERROR rather than
			// DWARF_DEMAND_LOADING_ERROR, and the original exception is kept as the cause.
			throw new SymbolException(Messages.DWARF_PARSING_ERROR.format(".debug_info", Long.toHexString(offset)), e); //$NON-NLS-1$
		}
		return type.getKind();
	}
	@Override
	public String getName() throws DebugException {
		ISymbol type;
		try {
			// getName declares DebugException yet still wraps failures of the resolve step in the
			// same SymbolException as getKind, so the offset appears in the message. A
			// DebugException thrown by the resolved symbol's own getName below is not wrapped.
			type = resolveSymbol();		
		} catch (DebugException e) {
			throw new SymbolException(Messages.DWARF_PARSING_ERROR.format(".debug_info", Long.toHexString(offset)), e); //$NON-NLS-1$
		}
		return type.getName();
	}
	@Override
	public IScopeSymbol getParentSymbol() throws SymbolException {
		ISymbol type;
		try {
			// Same wrapping as getKind, needed because this method too declares only
			// SymbolException.
			type = resolveSymbol();		
		} catch (DebugException e) {
			throw new SymbolException(Messages.DWARF_PARSING_ERROR.format(".debug_info", Long.toHexString(offset)), e); //$NON-NLS-1$
		}
		return type.getParentSymbol();
	}
	@Override
	public ISymbolProperties getProperties() throws DebugException {
		// Properties come from the resolved symbol, so each call resolves again before they can be
		// read.
		ISymbol type = resolveSymbol();
		return type.getProperties();
	}
	@Override
	public void setParentSymbol(IScopeSymbol parent) throws DebugException {
		
	}

	public void removeChildSymbol(ISymbol childSymbol) throws DebugException {
		
	}
	public void addChildSymbol(ISymbol childSymbol) throws DebugException {
		
	}
	@Override
	public ITypeSymbol asTypeSymbol() throws DebugException {
		ISymbol type = resolveSymbol();
		return type.asTypeSymbol();
	}
	
	@Override
	public IImageSymbol asImageSymbol() throws DebugException {
		// Like every as-method below, this forces a full resolve; a failed load surfaces as a
		// DebugException, never as a null result produced here.
		return resolveSymbol().asImageSymbol();
	}
	
	@Override
	public IScopeSymbol asScopeSymbol() throws DebugException {
		// Scope views come from the resolved symbol, which is what findChildSymbols and
		// findParentSymbol above also search.
		return resolveSymbol().asScopeSymbol();
	}

	@Override
	public IInheritanceSymbol asInheritanceSymbol() throws DebugException {
		return resolveSymbol().asInheritanceSymbol();
	}

	@Override
	public IMemberSymbol asMemberSymbol() throws DebugException {
		return resolveSymbol().asMemberSymbol();
	}

	@Override
	public IVariableSymbol asVariableSymbol() throws DebugException {
		return resolveSymbol().asVariableSymbol();
	}

	@Override
	public IFunctionSymbol asFunctionSymbol() throws DebugException {
		return resolveSymbol().asFunctionSymbol();
	}

	@Override
	public ICompilationUnitSymbol asCompilationUnitSymbol() throws DebugException {
		return resolveSymbol().asCompilationUnitSymbol();
	}

	@Override
	public ITypeUnitSymbol asTypeUnitSymbol() throws DebugException {
		return resolveSymbol().asTypeUnitSymbol();
	}
	
	@Override
	public IFileSymbol asFileSymbol() throws DebugException {
		return resolveSymbol().asFileSymbol();
	}
	
	@Override
	public boolean isScopeSymbol() throws DebugException {
		return resolveSymbol().isScopeSymbol();
	}

	@Override
	public boolean isAddressRangeSymbol() throws DebugException {
		// Each is-test and its matching as-method resolve separately, so testing then casting
		// costs two resolve cycles and two fixupReference calls.
		return resolveSymbol().isAddressRangeSymbol();
	}
	
	@Override
	public boolean isAddressRangeScopeSymbol() throws DebugException {
		return resolveSymbol().isAddressRangeScopeSymbol();
	}
	
	@Override
	public IInlinedFunctionSymbol asInlinedFunctionSymbol() throws DebugException {
		return resolveSymbol().asInlinedFunctionSymbol();
	}
	
	@Override
	public IAddressRangeSymbol asAddressRangeSymbol() throws DebugException {
		return resolveSymbol().asAddressRangeSymbol();
	}

	@Override
	public IAddressRangeScopeSymbol asAddressRangeScopeSymbol() throws DebugException {
		return resolveSymbol().asAddressRangeScopeSymbol();
	}
	
	@Override
	public IElfSectionSymbol asElfSectionSymbol() throws DebugException {
		// Section views are forwarded the same way; the answer depends entirely on what the parser
		// loads at the offset.
		return resolveSymbol().asElfSectionSymbol();
	}

	@Override
	public IParameterSymbol asParameterSymbol() throws DebugException {
		return resolveSymbol().asParameterSymbol();
	}
	
	@Override
	public IDebugSymbolsSymbol asDebugSymbolsSymbol() throws DebugException {
		return resolveSymbol().asDebugSymbolsSymbol();
	}

	@Override
	public IImageSymbolsSymbol asImageSymbolsSymbol() throws DebugException {
		// Forwarded unchanged; the loaded symbol decides whether this view applies.
		return resolveSymbol().asImageSymbolsSymbol();
	}
	
	@Override
	public ILexicalBlockSymbol asLexicalBlockSymbol() throws DebugException {
		return resolveSymbol().asLexicalBlockSymbol();
	}
	
	@Override
	public INamespaceSymbol asNamespaceSymbol() throws DebugException {
		return resolveSymbol().asNamespaceSymbol();
	}
	
	@Override
	public IRegisterSymbol asRegisterSymbol() throws DebugException {
		return resolveSymbol().asRegisterSymbol();
	}
	
	@Override
	public IRootSymbol asRootSymbol() throws DebugException {
		// Even the root view is taken from the resolved symbol, so it depends on the same
		// successful load as every other query.
		return resolveSymbol().asRootSymbol();
	}
	
	@Override
	public IObjectSymbol asObjectSymbol() throws DebugException {
		return resolveSymbol().asObjectSymbol();
	}

	@Override
	public void setName(String name) throws DebugException {
		// The new name is set on the resolved symbol. Since nothing is kept here, a later getName
		// resolves again and reads that name back only if the parser hands back the same symbol
		// object.
		resolveSymbol().setName(name);
	}

	@Override
	public IFieldSymbol asFieldSymbol() throws DebugException {
		return resolveSymbol().asFieldSymbol();
	}

	@Override
	public IImportedModuleSymbol asImportedModuleSymbol() throws DebugException {
		return resolveSymbol().asImportedModuleSymbol();
	}
	
	@Override
	public boolean getArtificial() throws DebugException { return resolveSymbol().getArtificial(); }
	@Override
	public void setArtificial(boolean isArtificial) throws DebugException { resolveSymbol().setArtificial(isArtificial); }
	@Override
	public boolean hasArtificial() throws DebugException { return resolveSymbol().hasArtificial(); }

	@Override
	public boolean getCaseInsensitiveName() throws DebugException { return resolveSymbol().getCaseInsensitiveName(); }
	@Override
	public void setCaseInsensitiveName(Boolean isCaseInsensitive) throws DebugException { resolveSymbol().setCaseInsensitiveName(isCaseInsensitive); }
	@Override
	public boolean hasCaseInsensitiveName() throws DebugException { return resolveSymbol().hasCaseInsensitiveName(); }

	@Override
	public ICatchBlockSymbol asCatchBlockSymbol() throws DebugException { return resolveSymbol().asCatchBlockSymbol(); }

	@Override
	public ICodeObjectSymbol asCodeObjectSymbol() throws DebugException { return resolveSymbol().asCodeObjectSymbol(); }

	@Override
	public IConstantSymbol asConstantSymbol() throws DebugException { return resolveSymbol().asConstantSymbol(); }

	@Override
	public IDataObjectSymbol asDataObjectSymbol() throws DebugException { return resolveSymbol().asDataObjectSymbol(); }

	@Override
	public IEntryPointSymbol asEntryPointSymbol() throws DebugException { return resolveSymbol().asEntryPointSymbol(); }

	@Override
	public IEnumeratorSymbol asEnumeratorSymbol() throws DebugException { return resolveSymbol().asEnumeratorSymbol(); }

	@Override
	public IImportedDeclarationSymbol asImportedDeclarationSymbol() throws DebugException { return resolveSymbol().asImportedDeclarationSymbol(); }

	@Override
	public IImportedUnitSymbol asImportedUnitSymbol() throws DebugException { return resolveSymbol().asImportedUnitSymbol(); }

	/**
	 * Interpreter unit and frame views are forwarded like the others; the loaded symbol alone
	 * decides what they return.
	 */
	@Override
	public IInterpreterUnitSymbol asInterpreterUnitSymbol() throws DebugException { return resolveSymbol().asInterpreterUnitSymbol(); }
	
	@Override
	public IInterpreterFrameSymbol asInterpreterFrameSymbol() throws DebugException { return resolveSymbol().asInterpreterFrameSymbol(); }

	@Override
	public ILabelSymbol asLabelSymbol() throws DebugException { return resolveSymbol().asLabelSymbol(); }

	/**
	 * Forwarded unchanged; the result is whatever the loaded symbol returns for this view.
	 */
	@Override
	public IPltObjectSymbol asPltObjectSymbol() throws DebugException { return resolveSymbol().asPltObjectSymbol(); }

	@Override
	public IRegisterGroupSymbol asRegisterGroupSymbol() throws DebugException { return resolveSymbol().asRegisterGroupSymbol(); }

	@Override
	public IRegisterSetSymbol asRegisterSetSymbol() throws DebugException { return resolveSymbol().asRegisterSetSymbol(); }

	/**
	 * The section view here is separate from asElfSectionSymbol above and is forwarded to its own
	 * method on the resolved symbol.
	 */
	@Override
	public ISectionSymbol asSectionSymbol() throws DebugException { return resolveSymbol().asSectionSymbol(); }

	@Override
	public ITemplateTypeParameterSymbol asTemplateTypeParameterSymbol() throws DebugException { return resolveSymbol().asTemplateTypeParameterSymbol(); }

	@Override
	public ITemplateValueParameterSymbol asTemplateValueParameterSymbol() throws DebugException { return resolveSymbol().asTemplateValueParameterSymbol(); }

	@Override
	public IThrownTypeSymbol asThrownTypeSymbol() throws DebugException { return resolveSymbol().asThrownTypeSymbol(); }

	@Override
	public ITryBlockSymbol asTryBlockSymbol() throws DebugException { return resolveSymbol().asTryBlockSymbol(); }

	/**
	 * Forwarded unchanged; a load failure surfaces as a DebugException like everywhere else.
	 */
	@Override
	public IUnspecifiedParametersSymbol asUnspecifiedParametersSymbol() throws DebugException { return resolveSymbol().asUnspecifiedParametersSymbol(); }

	@Override
	public IVariantPartSymbol asVariantPartSymbol() throws DebugException { return resolveSymbol().asVariantPartSymbol(); }

	@Override
	public IVariantSymbol asVariantSymbol() throws DebugException { return resolveSymbol().asVariantSymbol(); }

	@Override
	public IWithStatementSymbol asWithStatementSymbol() throws DebugException { return resolveSymbol().asWithStatementSymbol(); }

	/**
	 * The is-tests in this block mirror the as-methods above; each one resolves before answering.
	 */
	@Override
	public boolean isCatchBlockSymbol() throws DebugException { return resolveSymbol().isCatchBlockSymbol(); }

	@Override
	public boolean isCodeObjectSymbol() throws DebugException { return resolveSymbol().isCodeObjectSymbol(); }

	@Override
	public boolean isConstantSymbol() throws DebugException { return resolveSymbol().isConstantSymbol(); }

	@Override
	public boolean isDataObjectSymbol() throws DebugException { return resolveSymbol().isDataObjectSymbol(); }

	@Override
	public boolean isEntryPointSymbol() throws DebugException { return resolveSymbol().isEntryPointSymbol(); }

	@Override
	public boolean isEnumeratorSymbol() throws DebugException { return resolveSymbol().isEnumeratorSymbol(); }

	@Override
	public boolean isImportedDeclarationSymbol() throws DebugException { return resolveSymbol().isImportedDeclarationSymbol(); }

	@Override
	public boolean isImportedModuleSymbol() throws DebugException { return resolveSymbol().isImportedModuleSymbol(); }

	@Override
	public boolean isImportedUnitSymbol() throws DebugException { return resolveSymbol().isImportedUnitSymbol(); }

	/**
	 * Inheritance is tested on the resolved symbol, matching asInheritanceSymbol earlier.
	 */
	@Override
	public boolean isInheritanceSymbol() throws DebugException { return resolveSymbol().isInheritanceSymbol(); }

	@Override
	public boolean isInlinedFunctionSymbol() throws DebugException { return resolveSymbol().isInlinedFunctionSymbol(); }

	@Override
	public boolean isInterpreterUnitSymbol() throws DebugException { return resolveSymbol().isInterpreterUnitSymbol(); }

	@Override
	public boolean isInterpreterFrameSymbol() throws DebugException { return resolveSymbol().isInterpreterFrameSymbol(); }

	@Override
	public boolean isLabelSymbol() throws DebugException { return resolveSymbol().isLabelSymbol(); }

	@Override
	public boolean isLexicalBlockSymbol() throws DebugException { return resolveSymbol().isLexicalBlockSymbol(); }

	@Override
	public boolean isMemberSymbol() throws DebugException { return resolveSymbol().isMemberSymbol(); }

	@Override
	public boolean isNamespaceSymbol() throws DebugException { return resolveSymbol().isNamespaceSymbol(); }

	/**
	 * The object test is forwarded; the loaded symbol alone decides the answer.
	 */
	@Override
	public boolean isObjectSymbol() throws DebugException { return resolveSymbol().isObjectSymbol(); }

	@Override
	public boolean isParameterSymbol() throws DebugException { return resolveSymbol().isParameterSymbol(); }

	@Override
	public boolean isPltObjectSymbol() throws DebugException { return resolveSymbol().isPltObjectSymbol(); }

	@Override
	public boolean isRegisterGroupSymbol() throws DebugException { return resolveSymbol().isRegisterGroupSymbol(); }

	@Override
	public boolean isRegisterSetSymbol() throws DebugException { return resolveSymbol().isRegisterSetSymbol(); }

	@Override
	public boolean isRootSymbol() throws DebugException { return resolveSymbol().isRootSymbol(); }

	@Override
	public boolean isSectionSymbol() throws DebugException { return resolveSymbol().isSectionSymbol(); }

	@Override
	public boolean isTemplateTypeParameterSymbol() throws DebugException { return resolveSymbol().isTemplateTypeParameterSymbol(); }

	@Override
	public boolean isTemplateValueParameterSymbol() throws DebugException { return resolveSymbol().isTemplateValueParameterSymbol(); }

	@Override
	public boolean isThrownTypeSymbol() throws DebugException { return resolveSymbol().isThrownTypeSymbol(); }

	@Override
	public boolean isTryBlockSymbol() throws DebugException { return resolveSymbol().isTryBlockSymbol(); }

	/**
	 * Type tests resolve like the rest; a subclass's T does not shortcut them, because the answer
	 * always comes from the loaded symbol.
	 */
	@Override
	public boolean isTypeSymbol() throws DebugException { return resolveSymbol().isTypeSymbol(); }

	@Override
	public boolean isUnspecifiedParametersSymbol() throws DebugException { return resolveSymbol().isUnspecifiedParametersSymbol(); }

	@Override
	public boolean isVariableSymbol() throws DebugException { return resolveSymbol().isVariableSymbol(); }

	@Override
	public boolean isVariantPartSymbol() throws DebugException { return resolveSymbol().isVariantPartSymbol(); }

	@Override
	public boolean isVariantSymbol() throws DebugException { return resolveSymbol().isVariantSymbol(); }

	@Override
	public boolean isWithStatementSymbol() throws DebugException { return resolveSymbol().isWithStatementSymbol(); }

	/**
	 * The type-kind tests that follow each resolve and ask the loaded symbol, repeating the load
	 * for every call.
	 */
	@Override
	public boolean isBaseTypeSymbol() throws DebugException { return resolveSymbol().isBaseTypeSymbol(); }

	@Override
	public boolean isStructTypeSymbol() throws DebugException { return resolveSymbol().isStructTypeSymbol(); }

	@Override
	public boolean isClassTypeSymbol() throws DebugException { return resolveSymbol().isClassTypeSymbol(); }

	@Override
	public boolean isUnionTypeSymbol() throws DebugException { return resolveSymbol().isUnionTypeSymbol(); }

	@Override
	public boolean isEnumerationTypeSymbol() throws DebugException { return resolveSymbol().isEnumerationTypeSymbol(); }

	@Override
	public boolean isPointerTypeSymbol() throws DebugException { return resolveSymbol().isPointerTypeSymbol(); }

	@Override
	public boolean isReferenceTypeSymbol() throws DebugException { return resolveSymbol().isReferenceTypeSymbol(); }

	/**
	 * Reference and rvalue reference are tested by separate methods, each forwarded on its own.
	 */
	@Override
	public boolean isRValueReferenceTypeSymbol() throws DebugException { return resolveSymbol().isRValueReferenceTypeSymbol(); }
	
	@Override
	public boolean isPointerToMemberTypeSymbol() throws DebugException { return resolveSymbol().isPointerToMemberTypeSymbol(); }

	@Override
	public boolean isArrayTypeSymbol() throws DebugException { return resolveSymbol().isArrayTypeSymbol(); }

	@Override
	public boolean isStringTypeSymbol() throws DebugException { return resolveSymbol().isStringTypeSymbol(); }

	@Override
	public boolean isSetTypeSymbol() throws DebugException { return resolveSymbol().isSetTypeSymbol(); }

	@Override
	public boolean isFileTypeSymbol() throws DebugException { return resolveSymbol().isFileTypeSymbol(); }

	@Override
	public boolean isFunctionTypeSymbol() throws DebugException { return resolveSymbol().isFunctionTypeSymbol(); }

	/**
	 * Forwarded unchanged; resolution failures surface as a DebugException.
	 */
	@Override
	public boolean isSubrangeTypeSymbol() throws DebugException { return resolveSymbol().isSubrangeTypeSymbol(); }
	
	@Override
	public boolean isSharedTypeSymbol() throws DebugException { return resolveSymbol().isSharedTypeSymbol(); }

	/**
	 * The type views below return the resolved symbol's own answer for each view.
	 */
	@Override
	public IAggregateTypeSymbol asAggregateTypeSymbol() throws DebugException { return resolveSymbol().asAggregateTypeSymbol(); }

	@Override
	public IArrayTypeSymbol asArrayTypeSymbol() throws DebugException { return resolveSymbol().asArrayTypeSymbol(); }

	@Override
	public IBaseTypeSymbol asBaseTypeSymbol() throws DebugException { return resolveSymbol().asBaseTypeSymbol(); }

	@Override
	public IClassTypeSymbol asClassTypeSymbol() throws DebugException { return resolveSymbol().asClassTypeSymbol(); }

	@Override
	public IConstTypeSymbol asConstTypeSymbol() throws DebugException { return resolveSymbol().asConstTypeSymbol(); }

	/**
	 * Derived-type views are forwarded like the concrete type views.
	 */
	@Override
	public IDerivedTypeSymbol asDerivedTypeSymbol() throws DebugException { return resolveSymbol().asDerivedTypeSymbol(); }

	@Override
	public IEnumerationTypeSymbol asEnumerationTypeSymbol() throws DebugException { return resolveSymbol().asEnumerationTypeSymbol(); }

	@Override
	public IFileTypeSymbol asFileTypeSymbol() throws DebugException { return resolveSymbol().asFileTypeSymbol(); }

	@Override
	public IFunctionTypeSymbol asFunctionTypeSymbol() throws DebugException { return resolveSymbol().asFunctionTypeSymbol(); }

	@Override
	public IPackedTypeSymbol asPackedTypeSymbol() throws DebugException { return resolveSymbol().asPackedTypeSymbol(); }

	@Override
	public IPointerToMemberTypeSymbol asPointerToMemberTypeSymbol() throws DebugException { return resolveSymbol().asPointerToMemberTypeSymbol(); }

	@Override
	public IPointerTypeSymbol asPointerTypeSymbol() throws DebugException { return resolveSymbol().asPointerTypeSymbol(); }

	@Override
	public IQualifiedTypeSymbol asQualifiedTypeSymbol() throws DebugException { return resolveSymbol().asQualifiedTypeSymbol(); }

	@Override
	public IReferenceTypeSymbol asReferenceTypeSymbol() throws DebugException { return resolveSymbol().asReferenceTypeSymbol(); }

	/**
	 * Forwarded unchanged; the rvalue reference view has its own method on the resolved symbol.
	 */
	@Override
	public IRValueReferenceTypeSymbol asRValueReferenceTypeSymbol() throws DebugException { return resolveSymbol().asRValueReferenceTypeSymbol(); }
	
	@Override
	public IRestrictTypeSymbol asRestrictTypeSymbol() throws DebugException { return resolveSymbol().asRestrictTypeSymbol(); }

	@Override
	public ISetTypeSymbol asSetTypeSymbol() throws DebugException { return resolveSymbol().asSetTypeSymbol(); }
	
	@Override
	public ISharedTypeSymbol asSharedTypeSymbol() throws DebugException { return resolveSymbol().asSharedTypeSymbol(); }
	
	@Override
	public IStringTypeSymbol asStringTypeSymbol() throws DebugException { return resolveSymbol().asStringTypeSymbol(); }

	@Override
	public IStructTypeSymbol asStructTypeSymbol() throws DebugException { return resolveSymbol().asStructTypeSymbol(); }

	/**
	 * The structured view is a separate forwarded method from asStructTypeSymbol above.
	 */
	@Override
	public IStructuredTypeSymbol asStructuredTypeSymbol() throws DebugException { return resolveSymbol().asStructuredTypeSymbol(); }

	@Override
	public ISubrangeTypeSymbol asSubrangeTypeSymbol() throws DebugException { return resolveSymbol().asSubrangeTypeSymbol(); }

	@Override
	public ITypedefSymbol asTypedefSymbol() throws DebugException { return resolveSymbol().asTypedefSymbol(); }

	@Override
	public IUnionTypeSymbol asUnionTypeSymbol() throws DebugException { return resolveSymbol().asUnionTypeSymbol(); }

	@Override
	public IUnspecifiedTypeSymbol asUnspecifiedTypeSymbol() throws DebugException { return resolveSymbol().asUnspecifiedTypeSymbol(); }

	@Override
	public IVolatileTypeSymbol asVolatileTypeSymbol() throws DebugException { return resolveSymbol().asVolatileTypeSymbol(); }

	/**
	 * The execution-context, vmid and friend views follow the same pattern: resolve, then ask the
	 * loaded symbol.
	 */
	@Override
	public ICurrentExecutionContextSymbol asCurrentExecutionContextSymbol() throws DebugException { return resolveSymbol().asCurrentExecutionContextSymbol(); }

	@Override
	public ICurrentVmidSymbol asCurrentVmidSymbol() throws DebugException { return resolveSymbol().asCurrentVmidSymbol(); }

	@Override
	public IFriendSymbol asFriendSymbol() throws DebugException { return resolveSymbol().asFriendSymbol(); }

	/**
	 * The matching tests resolve again rather than reuse any earlier as-call, since no result is
	 * kept between calls.
	 */
	@Override
	public boolean isCurrentExecutionContextSymbol() throws DebugException { return resolveSymbol().isCurrentExecutionContextSymbol(); }

	@Override
	public boolean isCurrentVmidSymbol() throws DebugException { return resolveSymbol().isCurrentVmidSymbol(); }

	/**
	 * As with every forwarding method, a symbol that cannot be loaded makes this throw, so the
	 * test never answers for an unresolved offset.
	 */
	@Override
	public boolean isFriendSymbol() throws DebugException { return resolveSymbol().isFriendSymbol(); }
}
