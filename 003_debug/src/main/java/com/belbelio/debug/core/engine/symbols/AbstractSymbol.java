/*
 * Gives every kind of debug symbol a default that means "not this kind, no such property", so a
 * concrete symbol overrides only what it really carries. Each as* conversion throws
 * DebugException, and each is* and has* test answers false. Most property getters throw
 * PropertyException, boolean flag getters answer false, and property setters throw
 * PropertyException, except setName, which ignores its argument. The only shared state is the
 * parent link: construction attaches the symbol to its parent scope and, for address-range scope
 * symbols, registers its ranges in the address map held by the root of the parent chain, and erase
 * undoes those steps in reverse order. The root is found by walking parent links upward, so the
 * parent must be linked before any address-map work and unlinked only after it.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.Float16;
import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.image.IBuildId;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.symbols.Access;
import com.belbelio.debug.core.interfaces.symbols.ArrayOrdering;
import com.belbelio.debug.core.interfaces.symbols.CallingConvention;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressToSymbolMap;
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
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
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
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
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
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolDeletionCallback;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProvider;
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
import com.belbelio.debug.core.interfaces.symbols.IUseLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantPartSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVolatileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IWithStatementSymbol;
import com.belbelio.debug.core.interfaces.symbols.IdentifierCase;
import com.belbelio.debug.core.interfaces.symbols.Inlined;
import com.belbelio.debug.core.interfaces.symbols.Language;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.symbols.Virtuality;
import com.belbelio.debug.core.interfaces.symbols.Visibility;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryDependency;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Abstract class for a symbol
 *
 */
public abstract class AbstractSymbol implements ISymbol, ISymbolProperties {

	/**
	 * The enclosing scope, or null for a detached or topmost symbol. It is written only through
	 * setParentSymbol, so it changes when a scope's addChildSymbol or removeChildSymbol calls back
	 * into this symbol. findParentSymbol, getParentSymbol and erase read it.
	 */
	private IScopeSymbol parent;

	/**
	 * Attaches the new symbol first and then, when ranges are given, publishes them in the address
	 * map. The order matters because the range step finds the map by climbing parent links, and
	 * with a base-style addChildSymbol the link is set before that climb starts. Both steps call
	 * overridable methods while a subclass constructor has not yet run its own field initializers,
	 * so overrides reached from here must not rely on those fields.
	 */
	public AbstractSymbol(IScopeSymbol parent, List<IAddressRange> ranges) throws DebugException {
		// A null parent leaves the symbol detached, with its parent link still null until some
		// scope adopts it.
		if (parent != null) {
			parent.addChildSymbol(this);
		}
		// With ranges but no parent, the root walk stops at this symbol itself, so its own
		// asRootSymbol must succeed or construction fails with DebugException.
		if (ranges != null) {
			// A null map means the root keeps no address map, and the ranges are then dropped
			// without error.
			IAddressToSymbolMap addressMap = getAddressToSymbolMap();
			// Ranges are stored only for symbols that report themselves as address-range scope
			// symbols; any other symbol ignores the list.
			if ((addressMap != null) && (isAddressRangeScopeSymbol())) {
				// The ranges are stored on the symbol before it goes into the map, so they are in
				// place when add receives it. A subclass that answers true to
				// isAddressRangeScopeSymbol must override setRanges, because the base version
				// throws PropertyException.
				setRanges(ranges);
				// Both isAddressRangeScopeSymbol and asAddressRangeScopeSymbol must be overridden
				// together, since the base conversion throws DebugException.
				addressMap.add(asAddressRangeScopeSymbol());
			}
		}
	}

	/**
	 * Only links the child back to this scope. No child list is kept here, which is why
	 * findChildSymbols returns an empty list. asScopeSymbol throws in this class, so the call
	 * succeeds only in a subclass that overrides it.
	 */
	public void addChildSymbol(ISymbol childSymbol) throws DebugException {
		childSymbol.setParentSymbol(asScopeSymbol());
	}

	/**
	 * Clears the child's parent link whether or not the child was ever linked to this scope.
	 */
	public void removeChildSymbol(ISymbol childSymbol) throws DebugException {
		childSymbol.setParentSymbol(null);
	}

	/**
	 * Undoes construction in reverse. The map entry is removed while the parent chain is still
	 * intact, because getAddressToSymbolMap finds the map by walking up parents; unlinking first
	 * would start that walk at this symbol and fail at asRootSymbol. The deletion callback runs
	 * next, while the symbol is still attached, and the parent link is cut last.
	 */
	@Override
	public void erase() throws DebugException {
		// hasRanges answers false in this class, so symbols that do not override it skip the map
		// lookup entirely.
		if (hasRanges()) {
			IAddressToSymbolMap addressMap = getAddressToSymbolMap();
			// The same three conditions as in the constructor gate removal, so they must give the
			// same answers at erase time or an entry added at construction stays in the map.
			if ((addressMap != null) && (isAddressRangeScopeSymbol())) {
				addressMap.delete(asAddressRangeScopeSymbol());
			}
		}
		// The guard keeps erase away from getOnDeletion, whose base version throws
		// PropertyException.
		if (hasOnDeletion()) {
			getOnDeletion().performActionOnErase();
		}
		// Reads the field directly rather than getParentSymbol, so an override of getParentSymbol
		// does not change which scope is told.
		if (parent != null) {
			parent.removeChildSymbol(this);
		}
	}

	/**
	 * Leaf default: an immutable empty list whatever the filter, so callers must not add to the
	 * result.
	 */
	@Override
	public List<ISymbol> findChildSymbols(ISymbolFilter filter) throws DebugException {
		return Collections.emptyList();
	}

	/**
	 * Walks ancestors starting at the direct parent, never at this symbol, and returns the first
	 * one the filter accepts, or null when the chain ends. For a chain variable, lexical block,
	 * function, compilation unit, a filter accepting functions tests the block, then returns the
	 * function.
	 */
	@Override
	public IScopeSymbol findParentSymbol(ISymbolFilter filter) throws DebugException {
		// A null filter sets no condition and yields the direct parent, which may itself be null.
		if (filter == null) {
			return parent;
		}

		IScopeSymbol s = parent;
		while (s != null) {
			if (filter.returnSymbol(s)) {
				return s;
			}
			// Later steps use each ancestor's own getParentSymbol, so ancestors that override it
			// steer the walk. Parent links must not form a cycle, or a filter that accepts nothing
			// loops forever.
			s = s.getParentSymbol();
		}
		return null;
	}

	/**
	 * Unnamed by default: the empty string, not null, which toString treats as having no name.
	 */
	@Override
	public String getName() throws DebugException {
		return "";
	}

	/**
	 * For the topmost symbol this is null, which is how getRootSymbol detects the top of the
	 * chain.
	 */
	@Override
	public IScopeSymbol getParentSymbol() throws SymbolException {
		return parent;
	}

	/**
	 * Plain assignment with no call to either scope, so the old parent is not told. Normal linking
	 * goes through a scope's addChildSymbol or removeChildSymbol.
	 */
	@Override
	public void setParentSymbol(IScopeSymbol parentSymbol) throws DebugException {
		parent = parentSymbol;
	}

	/**
	 * Every as* conversion follows one pattern: failSymbol always throws DebugException, so the
	 * trailing return null is never reached and is there only to satisfy the compiler. A subclass
	 * overrides the conversions that match its kind, each one separately.
	 */
	@Override
	public IAggregateTypeSymbol asAggregateTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IArrayTypeSymbol asArrayTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IBaseTypeSymbol asBaseTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IClassTypeSymbol asClassTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IConstTypeSymbol asConstTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IDerivedTypeSymbol asDerivedTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IEnumerationTypeSymbol asEnumerationTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IFileTypeSymbol asFileTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IFunctionTypeSymbol asFunctionTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IPackedTypeSymbol asPackedTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IPointerToMemberTypeSymbol asPointerToMemberTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IPointerTypeSymbol asPointerTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IQualifiedTypeSymbol asQualifiedTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IReferenceTypeSymbol asReferenceTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IRValueReferenceTypeSymbol asRValueReferenceTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IRestrictTypeSymbol asRestrictTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ISetTypeSymbol asSetTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ISharedTypeSymbol asSharedTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IStringTypeSymbol asStringTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IStructTypeSymbol asStructTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IStructuredTypeSymbol asStructuredTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ISubrangeTypeSymbol asSubrangeTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ITypedefSymbol asTypedefSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IUnionTypeSymbol asUnionTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IUnspecifiedTypeSymbol asUnspecifiedTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IVolatileTypeSymbol asVolatileTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	/**
	 * Overriding one of the specific type conversions above does not make this general one work,
	 * nor the reverse.
	 */
	@Override
	public ITypeSymbol asTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ITypeUnitSymbol asTypeUnitSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	/**
	 * The matching isAddressRangeSymbol further down answers false, so a caller that tests first
	 * never reaches this throw.
	 */
	@Override
	public IAddressRangeSymbol asAddressRangeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	/**
	 * The constructor and erase call this only after isAddressRangeScopeSymbol returns true, so
	 * the two must be overridden together or those calls throw.
	 */
	@Override
	public IAddressRangeScopeSymbol asAddressRangeScopeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	/**
	 * The base addChildSymbol calls this on the parent side, so a scope subclass that keeps this
	 * version cannot adopt children through it.
	 */
	@Override
	public IScopeSymbol asScopeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IImageSymbol asImageSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IInlinedFunctionSymbol asInlinedFunctionSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IVariableSymbol asVariableSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IInheritanceSymbol asInheritanceSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IMemberSymbol asMemberSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IParameterSymbol asParameterSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ICompilationUnitSymbol asCompilationUnitSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ICurrentExecutionContextSymbol asCurrentExecutionContextSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ICurrentVmidSymbol asCurrentVmidSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IFriendSymbol asFriendSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IFunctionSymbol asFunctionSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IElfSectionSymbol asElfSectionSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IFileSymbol asFileSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IDebugSymbolsSymbol asDebugSymbolsSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IImageSymbolsSymbol asImageSymbolsSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ILexicalBlockSymbol asLexicalBlockSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public INamespaceSymbol asNamespaceSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IRegisterSymbol asRegisterSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	/**
	 * getRootSymbol calls this on the topmost ancestor. With this version, any tree whose top does
	 * not override it makes root lookup, and so range registration and removal, throw
	 * DebugException.
	 */
	@Override
	public IRootSymbol asRootSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IObjectSymbol asObjectSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IFieldSymbol asFieldSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IImportedModuleSymbol asImportedModuleSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ICatchBlockSymbol asCatchBlockSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ICodeObjectSymbol asCodeObjectSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IConstantSymbol asConstantSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IDataObjectSymbol asDataObjectSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IEntryPointSymbol asEntryPointSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IEnumeratorSymbol asEnumeratorSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IImportedDeclarationSymbol asImportedDeclarationSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IImportedUnitSymbol asImportedUnitSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IInterpreterUnitSymbol asInterpreterUnitSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IInterpreterFrameSymbol asInterpreterFrameSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ILabelSymbol asLabelSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IPltObjectSymbol asPltObjectSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IRegisterGroupSymbol asRegisterGroupSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IRegisterSetSymbol asRegisterSetSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ISectionSymbol asSectionSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ITemplateTypeParameterSymbol asTemplateTypeParameterSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ITemplateValueParameterSymbol asTemplateValueParameterSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IThrownTypeSymbol asThrownTypeSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public ITryBlockSymbol asTryBlockSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IUnspecifiedParametersSymbol asUnspecifiedParametersSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IVariantSymbol asVariantSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IVariantPartSymbol asVariantPartSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	@Override
	public IWithStatementSymbol asWithStatementSymbol() throws DebugException {
		failSymbol();
		return null;
	}

	/**
	 * Builds one line such as FUNCTION Symbol : "main" Properties {name:main, ...}. For this class
	 * alone, with no name and no keys, the text is the kind name followed by Symbol : ""
	 * Properties {}. A DebugException at any step ends the text where it stopped, without the
	 * closing brace, instead of failing the call.
	 */
	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();

		try {
			// kindToString returns an empty string for kinds it does not list, so such symbols
			// print starting with a space.
			builder.append(kindToString(getKind()));
			builder.append(" Symbol : \"");
			builder.append(getName());
			builder.append("\" ");
			builder.append("Properties {");
			// Starts empty so the first entry gets no leading comma, then becomes a comma and
			// space once any entry is written.
			String seperator = "";

			// getName is called again here and in the append below, so a computed name is
			// evaluated up to three times. A null name from an override is skipped here but has
			// already been appended as the text null above.
			if ((getName() != null) && (getName().length() != 0)) {
				builder.append("name");
				builder.append(":");
				builder.append(getName());
				seperator = ", ";
			}

			// Keys print in whatever order getPropertyKeys returns them; nothing here sorts them.
			// The base list is empty, so only subclasses add entries.
			List<SymbolPropertyKey<?>> sortedKeys = getPropertyKeys();
			for (SymbolPropertyKey<?> key : sortedKeys) {

				builder.append(seperator);
				builder.append(key);
				builder.append(":");

				// Keys are matched by reference to the SymbolProperties constants. The containing
				// type is printed by its name and definitions by their count, so neither symbol's
				// own toString is pulled into this text.
				if (key == SymbolProperties.CONTAINING_TYPE) {
					ITypeSymbol containingType = getProperty(SymbolProperties.CONTAINING_TYPE);
					builder.append("Containing type: " + containingType.getName());
				} else if (key == SymbolProperties.DEFINITIONS) {
					// Read through getProperty, not getDefinitions, so an override of the typed
					// getter alone does not change what is printed.
					List<ISymbol> definitions = getProperty(SymbolProperties.DEFINITIONS);
					// Three definitions, for example, print as 3 entries after the key.
					builder.append(definitions.size() + " entries");
				} else {
					// Every other value is printed through its own toString.
					builder.append(getProperty(key).toString());
				}
				seperator = ", ";
			}
			builder.append("}");
		} catch (DebugException e) {
			/*
			 * Just won't be able to print any more properties
			 */
		}
		return builder.toString();
	}

	/*
	 * ISymbolProperties interface
	 */

	@Override
	public ISymbolProperties getProperties() throws DebugException {
		// The symbol is its own property set, so calls made on the returned object reach the same
		// overrides as direct calls.
		return this;
	}

	@Override
	public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException {
		// Nothing is stored in this class, so every key is reported as unset. The message is
		// formatted with the key object itself, whereas notGettable passes the key's key field.
		throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key));
	}

	@Override
	public <T> void setProperty(SymbolPropertyKey<T> key, T t) throws DebugException, PropertyException {
		// Generic writes are refused for every key, in the same way as the typed setters below.
		throw new PropertyException(Messages.PROPERTY_CANNOT_BE_SET.format(key));
	}

	@Override
	public List<SymbolPropertyKey<?>> getPropertyKeys() {
		// A fresh, empty, mutable list on each call, so a caller may add to it without affecting
		// other calls or this symbol.
		return new ArrayList<>();
	}

	@Override
	public <T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
		// Consistent with the empty key list: no key is ever contained.
		return false;
	}

	/**
	 * Removing from an empty set does nothing and never throws, unlike get and set.
	 */
	@Override
	public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
	}

	/**
	 * Typed getters from here on share one shape: notGettable throws PropertyException naming the
	 * property as unset, and the following return is never reached. The matching has* method
	 * answers false in this class, so a caller that checks it first never reaches the throw.
	 */
	@Override
	public ISymbol getAbstractInstance() throws DebugException {
		notGettable(SymbolProperties.ABSTRACT_INSTANCE);
		return null;
	}

	public Access getAccess() throws DebugException {
		notGettable(SymbolProperties.ACCESS);
		return null;
	}

	@Override
	public IAddress getAddress() throws DebugException {
		notGettable(SymbolProperties.ADDRESS);
		return null;
	}

	@Override
	public IAddressToSymbolMap getAddressMap() throws DebugException {
		// getAddressToSymbolMap calls this only on the root and only after hasAddressMap answers
		// true, so a root holding a map must override both.
		notGettable(SymbolProperties.ADDRESS_MAP);
		return null;
	}

	public ArrayOrdering getArrayOrder() throws DebugException {
		notGettable(SymbolProperties.ARRAY_ORDER);
		return null;
	}

	/**
	 * Boolean flags differ from object properties: an unset flag reads as false instead of
	 * throwing. This holds for every boolean get* default in this class, so they can be called
	 * without a has* check.
	 */
	@Override
	public boolean getArtificial() throws DebugException {
		return false;
	}

	@Override
	public IAddress getBaseAddress() throws DebugException {
		notGettable(SymbolProperties.BASE_ADDRESS);
		return null;
	}

	public CallingConvention getCallingConvention() throws DebugException {
		notGettable(SymbolProperties.CALLING_CONVENTION);
		return null;
	}

	@Override
	public boolean getCaseInsensitiveName() throws DebugException {
		return false;
	}

	@Override
	public String getCompilationDirectory() throws DebugException {
		notGettable(SymbolProperties.COMPILATION_DIRECTORY);
		return null;
	}

	/**
	 * Also the fallback for getSizeInBits, so an override here supplies both sizes.
	 */
	@Override
	public IExpressionValue getContainerSizeInBits(ISymbolContext context) throws TargetException, DebugException {
		notGettable(SymbolProperties.CONTAINER_SIZE_IN_BITS);
		return null;
	}

	/**
	 * toString reads the containing type through getProperty, not this getter, so an override here
	 * alone does not change the printed text.
	 */
	@Override
	public ITypeSymbol getContainingType() throws DebugException {
		notGettable(SymbolProperties.CONTAINING_TYPE);
		return null;
	}

	@Override
	public boolean getDeclaration() throws DebugException {
		return false;
	}

	public IExpressionDescription getDefaultValue() throws DebugException {
		notGettable(SymbolProperties.DEFAULT_VALUE);
		return null;
	}

	@Override
	public List<ISymbol> getDefinitions() throws DebugException {
		notGettable(SymbolProperties.DEFINITIONS);
		return null;
	}

	@Override
	public List<IDynamicLibraryDependency> getDependencies() throws DebugException {
		notGettable(SymbolProperties.DEPENDENCIES);
		return null;
	}

	/**
	 * The error names the DISPLAY_FORMAT key, not the method name.
	 */
	public DisplayFormat getPreferedDisplayFormat() throws DebugException {
		notGettable(SymbolProperties.DISPLAY_FORMAT);
		return null;
	}

	public String getDisplayName() throws DebugException {
		notGettable(SymbolProperties.DISPLAY_NAME);
		return null;
	}

	public SymbolProperties.SectionType getElfType() throws DebugException {
		notGettable(SymbolProperties.ELF_TYPE);
		return null;
	}

	@Override
	public Encoding getEncoding() throws DebugException {
		notGettable(SymbolProperties.ENCODING);
		return null;
	}

	public IAddress getEntryAddress() throws DebugException {
		notGettable(SymbolProperties.ENTRY_ADDRESS);
		return null;
	}

	public boolean getExplicit() throws DebugException {
		return false;
	}

	@Override
	public boolean getExternal() throws DebugException {
		return false;
	}

	@Override
	public Float16 getFloatSubEncoding() throws DebugException {
		notGettable(SymbolProperties.FLOAT_SUB_ENCODING);
		return null;
	}

	/**
	 * The context and type are never used: the throw happens before any target access, so this
	 * version cannot raise TargetException.
	 */
	public IExpressionValue getFrameBase(ISymbolContext context, ITypeSymbol type) throws TargetException, DebugException {
		notGettable(SymbolProperties.FRAME_BASE);
		return null;
	}

	public ISymbol getFriend() throws DebugException {
		notGettable(SymbolProperties.FRIEND);
		return null;
	}

	public IdentifierCase getIdentifierCase() throws DebugException {
		notGettable(SymbolProperties.IDENTIFIER_CASE);
		return null;
	}

	@Override
	public ISymbol getImport() throws DebugException {
		notGettable(SymbolProperties.IMPORT);
		return null;
	}

	@Override
	public Inlined getInlined() throws DebugException {
		notGettable(SymbolProperties.INLINED);
		return null;
	}

	@Override
	public Language getLanguage() throws DebugException {
		notGettable(SymbolProperties.LANGUAGE);
		return null;
	}

	@Override
	public IExpressionValue getLocation(ISymbolContext context, ITypeSymbol type) throws DebugException {
		notGettable(SymbolProperties.LOCATION);
		return null;
	}

	@Override
	public IExpressionValue getLowerBound(ISymbolContext context) throws DebugException {
		notGettable(SymbolProperties.LOWER_BOUND);
		return null;
	}

	public IExpressionValue getMemberLocation(ISymbolContext context, IExpressionValue value) throws DebugException {
		notGettable(SymbolProperties.MEMBER_LOCATION);
		return null;
	}

	public boolean getMutable() throws DebugException {
		return false;
	}

	/**
	 * Reading the name lookup throws here, while removeNameLookup below does nothing and never
	 * fails.
	 */
	@Override
	public Set<String> getNameLookup() throws DebugException {
		notGettable(SymbolProperties.NAME_LOOKUP);
		return null;
	}

	@Override
	public ISymbol getNamespaceExtension() throws DebugException {
		notGettable(SymbolProperties.NAMESPACE_EXTENSION);
		return null;
	}

	@Override
	public IParameterSymbol getObjectPointer() throws DebugException {
		notGettable(SymbolProperties.OBJECT_POINTER);
		return null;
	}

	@Override
	public IExpressionValue getOffsetInBits(ISymbolContext context) throws DebugException {
		notGettable(SymbolProperties.OFFSET_IN_BITS);
		return null;
	}

	public boolean getOptional() throws DebugException {
		return false;
	}

	public String getProducer() throws DebugException {
		notGettable(SymbolProperties.PRODUCER);
		return null;
	}

	@Override
	public ISymbolProvider getProvider() throws DebugException {
		notGettable(SymbolProperties.PROVIDER);
		return null;
	}

	public boolean getPure() throws DebugException {
		return false;
	}

	/**
	 * The constructor hands ranges to setRanges and never reads them back through this getter.
	 */
	@Override
	public List<IAddressRange> getRanges() throws DebugException {
		notGettable(SymbolProperties.RANGES);
		return null;
	}

	/**
	 * Delegates rather than throwing itself, so a subclass with neither override gets an error
	 * naming CONTAINER_SIZE_IN_BITS, not SIZE_IN_BITS. hasSizeInBits does not delegate, and stays
	 * false even when getContainerSizeInBits is overridden.
	 */
	@Override
	public IExpressionValue getSizeInBits(ISymbolContext context) throws DebugException {
		return getContainerSizeInBits(context);
	}

	/**
	 * The numeric getters return 0 only so that they compile. The throw means 0 never reaches a
	 * caller, so a real zero from an override cannot be mistaken for an unset value.
	 */
	public long getSourceCallColumn() throws DebugException {
		notGettable(SymbolProperties.SOURCE_CALL_COLUMN);
		return 0;
	}

	public ISourceFileName getSourceCallFile() throws DebugException {
		notGettable(SymbolProperties.SOURCE_CALL_FILE);
		return null;
	}

	public long getSourceCallLine() throws DebugException {
		notGettable(SymbolProperties.SOURCE_CALL_LINE);
		return 0;
	}

	@Override
	public long getSourceColumn() throws DebugException {
		notGettable(SymbolProperties.SOURCE_COLUMN);
		return 0;
	}

	@Override
	public ISourceFileName getSourceFile() throws DebugException {
		notGettable(SymbolProperties.SOURCE_FILE);
		return null;
	}

	@Override
	public long getSourceLine() throws DebugException {
		notGettable(SymbolProperties.SOURCE_LINE);
		return 0;
	}

	@Override
	public ISymbol getSpecification() throws DebugException {
		notGettable(SymbolProperties.SPECIFICATION);
		return null;
	}

	@Override
	public IAddress getStartScope() throws DebugException {
		notGettable(SymbolProperties.START_SCOPE);
		return null;
	}

	public IExpressionValue getStaticLink(ISymbolContext context, ITypeSymbol type) throws DebugException {
		notGettable(SymbolProperties.STATIC_LINK);
		return null;
	}

	@Override
	public IExpressionValue getStrideInBits(ISymbolContext context) throws TargetException, DebugException {
		notGettable(SymbolProperties.STRIDE_IN_BITS);
		return null;
	}

	public String getString() throws TargetException, DebugException {
		notGettable(SymbolProperties.STRING);
		return null;
	}

	public boolean getThis() throws DebugException {
		return false;
	}

	@Override
	public ITypeSymbol getType() throws DebugException {
		notGettable(SymbolProperties.TYPE);
		return null;
	}

	@Override
	public ITypeSymbol getSecondaryType() throws PropertyException, DebugException {
		notGettable(SymbolProperties.SECONDARY_TYPE);
		return null;
	}

	@Override
	public IExpressionValue getUpperBound(ISymbolContext context) throws DebugException {
		notGettable(SymbolProperties.UPPER_BOUND);
		return null;
	}

	/**
	 * The base value and member offset are ignored here, as is the context.
	 */
	public IExpressionValue getUseLocation(ISymbolContext context, IExpressionValue base, IExpressionValue memberOffset) throws DebugException {
		notGettable(SymbolProperties.USE_LOCATION);
		return null;
	}

	public IExpressionValue getVTableLocation(ISymbolContext context, ITypeSymbol type) throws DebugException {
		notGettable(SymbolProperties.VTABLE_LOCATION);
		return null;
	}

	public Virtuality getVirtuality() throws DebugException {
		notGettable(SymbolProperties.VIRTUALITY);
		return null;
	}

	@Override
	public Visibility getVisibility() throws DebugException {
		notGettable(SymbolProperties.VISIBILITY);
		return null;
	}

	public IFormattedMessage getDescription() throws PropertyException, DebugException {
		notGettable(SymbolProperties.DESCRIPTION);
		return null;
	}

	public IBuildId getBuildId() throws PropertyException, DebugException {
		notGettable(SymbolProperties.BUILD_ID);
		return null;
	}

	/**
	 * Presence tests from here on all answer false. A subclass that stores a property must
	 * override its has* together with its get*. Otherwise callers that check first skip a value
	 * that is present, and callers that do not check hit PropertyException.
	 */
	@Override
	public boolean hasAbstractInstance() throws DebugException {
		return false;
	}

	public boolean hasAccess() throws DebugException {
		return false;
	}

	@Override
	public boolean hasAddress() throws DebugException {
		return false;
	}

	public boolean hasAddressMap() throws DebugException {
		return false;
	}

	public boolean hasArrayOrder() throws DebugException {
		return false;
	}

	/**
	 * getArtificial also answers false without throwing, so a false flag and an absent flag look
	 * the same through the getter; only this method tells them apart.
	 */
	@Override
	public boolean hasArtificial() throws DebugException {
		return false;
	}

	@Override
	public boolean hasBaseAddress() throws DebugException {
		return false;
	}

	public boolean hasCallingConvention() throws DebugException {
		return false;
	}

	@Override
	public boolean hasCaseInsensitiveName() throws DebugException {
		return false;
	}

	@Override
	public boolean hasCompilationDirectory() throws DebugException {
		return false;
	}

	@Override
	public boolean hasContainerSizeInBits() throws DebugException {
		return false;
	}

	public boolean hasContainingType() throws DebugException {
		return false;
	}

	@Override
	public boolean hasDeclaration() throws DebugException {
		return false;
	}

	public boolean hasDefaultValue() throws DebugException {
		return false;
	}

	@Override
	public boolean hasDefinitions() throws DebugException {
		return false;
	}

	@Override
	public boolean hasDependencies() throws DebugException {
		return false;
	}

	public boolean hasPreferedDisplayFormat() throws DebugException {
		return false;
	}

	public boolean hasDisplayName() throws DebugException {
		return false;
	}

	public boolean hasElfType() throws DebugException {
		return false;
	}

	@Override
	public boolean hasEncoding() throws DebugException {
		return false;
	}

	public boolean hasEntryAddress() throws DebugException {
		return false;
	}

	public boolean hasExplicit() throws DebugException {
		return false;
	}

	@Override
	public boolean hasExternal() throws DebugException {
		return false;
	}

	public boolean hasFrameBase() throws DebugException {
		return false;
	}

	public boolean hasFriend() throws DebugException {
		return false;
	}

	public boolean hasIdentifierCase() throws DebugException {
		return false;
	}

	@Override
	public boolean hasImport() throws DebugException {
		return false;
	}

	@Override
	public boolean hasInlined() throws DebugException {
		return false;
	}

	@Override
	public boolean hasLanguage() throws DebugException {
		return false;
	}

	@Override
	public boolean hasLocation() throws DebugException {
		return false;
	}

	@Override
	public boolean hasLowerBound() throws DebugException {
		return false;
	}

	@Override
	public boolean hasMemberLocation() throws DebugException {
		return false;
	}

	public boolean hasMutable() throws DebugException {
		return false;
	}

	@Override
	public boolean hasNameLookup() throws DebugException {
		return false;
	}

	@Override
	public boolean hasNamespaceExtension() throws DebugException {
		return false;
	}

	@Override
	public boolean hasObjectPointer() throws DebugException {
		return false;
	}

	public boolean hasOffsetInBits() throws DebugException {
		return false;
	}

	public boolean hasOptional() throws DebugException {
		return false;
	}

	public boolean hasProducer() throws DebugException {
		return false;
	}

	@Override
	public boolean hasProvider() throws DebugException {
		return false;
	}

	public boolean hasPure() throws DebugException {
		return false;
	}

	/**
	 * erase checks this before touching the address map, so a symbol registered by the constructor
	 * must answer true here or erase leaves its entry in the map.
	 */
	@Override
	public boolean hasRanges() throws DebugException {
		return false;
	}

	/**
	 * Stays false even for symbols whose getSizeInBits works through getContainerSizeInBits.
	 */
	@Override
	public boolean hasSizeInBits() throws DebugException {
		return false;
	}

	public boolean hasSourceCallColumn() throws DebugException {
		return false;
	}

	public boolean hasSourceCallFile() throws DebugException {
		return false;
	}

	public boolean hasSourceCallLine() throws DebugException {
		return false;
	}

	@Override
	public boolean hasSourceColumn() throws DebugException {
		return false;
	}

	@Override
	public boolean hasSourceFile() throws DebugException {
		return false;
	}

	@Override
	public boolean hasSourceLine() throws DebugException {
		return false;
	}

	@Override
	public boolean hasSpecification() throws DebugException {
		return false;
	}

	@Override
	public boolean hasStartScope() throws DebugException {
		return false;
	}

	public boolean hasStaticLink() throws DebugException {
		return false;
	}

	@Override
	public boolean hasStrideInBits() throws DebugException {
		return false;
	}

	public boolean hasString() throws DebugException {
		return false;
	}

	@Override
	public boolean hasType() throws DebugException {
		return false;
	}

	@Override
	public boolean hasSecondaryType() throws DebugException {
		return false;
	}

	@Override
	public boolean hasUpperBound() throws DebugException {
		return false;
	}

	public boolean hasUseLocation() throws DebugException {
		return false;
	}

	public boolean hasVTableLocation() throws DebugException {
		return false;
	}

	public boolean hasVirtuality() throws DebugException {
		return false;
	}

	@Override
	public boolean hasVisibility() throws DebugException {
		return false;
	}

	/**
	 * Sits among the presence tests but reports the STRING_LITERAL flag itself. setStringLiteral
	 * refuses any value, so this is false for every symbol that does not override both.
	 */
	@Override
	public boolean isStringLiteral() throws DebugException {
		return false;
	}

	public boolean hasDescription() throws DebugException {
		return false;
	}

	public boolean hasBuildId() throws DebugException {
		return false;
	}

	/**
	 * The remove* methods do nothing here: with nothing stored, there is nothing to clear, and
	 * they never throw, unlike the matching setters.
	 */
	@Override
	public void removeNameLookup() throws DebugException {
	}

	public void removeDeclaration() throws DebugException {
	}

	@Override
	public void removeProvider() throws DebugException {
	}

	/**
	 * Setters from here on refuse every value: notSettable throws PropertyException naming the
	 * property, and the argument is never read, not even checked for null.
	 */
	public void setAbstractInstance(ISymbol symbol) throws DebugException {
		notSettable(SymbolProperties.ABSTRACT_INSTANCE);
	}

	@Override
	public void setAccess(Access access) throws DebugException {
		notSettable(SymbolProperties.ACCESS);
	}

	public void setAddress(IAddress address) throws DebugException {
		notSettable(SymbolProperties.ADDRESS);
	}

	/**
	 * A root that holds an address map needs this, hasAddressMap and getAddressMap overridden
	 * together.
	 */
	public void setAddressMap(IAddressToSymbolMap addressMap) throws DebugException {
		notSettable(SymbolProperties.ADDRESS_MAP);
	}

	@Override
	public void setArrayOrder(ArrayOrdering order) throws DebugException {
		notSettable(SymbolProperties.ARRAY_ORDER);
	}

	@Override
	public void setArtificial(boolean value) throws DebugException {
		notSettable(SymbolProperties.ARTIFICIAL);
	}

	@Override
	public void setBaseAddress(IAddress address) throws DebugException {
		notSettable(SymbolProperties.BASE_ADDRESS);
	}

	@Override
	public void setCallingConvention(CallingConvention convention) throws DebugException {
		notSettable(SymbolProperties.CALLING_CONVENTION);
	}

	/**
	 * Takes a boxed Boolean, unlike the other flag setters, though this version never reads it.
	 */
	@Override
	public void setCaseInsensitiveName(Boolean caseSensitive) throws DebugException {
		notSettable(SymbolProperties.CASE_INSENSITIVE_NAME);
	}

	public void setCompilationDirectory(String value) throws DebugException {
		notSettable(SymbolProperties.COMPILATION_DIRECTORY);
	}

	@Override
	public void setContainerSizeInBits(IExpressionDescription size) throws DebugException {
		notSettable(SymbolProperties.CONTAINER_SIZE_IN_BITS);
	}

	public void setContainingType(ITypeSymbol symbol) throws DebugException {
		notSettable(SymbolProperties.CONTAINING_TYPE);
	}

	@Override
	public void setDeclaration(boolean value) throws DebugException {
		notSettable(SymbolProperties.DECLARATION);
	}

	@Override
	public void setDefaultValue(IExpressionDescription value) throws DebugException {
		notSettable(SymbolProperties.DEFAULT_VALUE);
	}

	@Override
	public void setDefinitions(List<ISymbol> symbolList) throws DebugException {
		notSettable(SymbolProperties.DEFINITIONS);
	}

	public void setDependencies(List<IDynamicLibraryDependency> dependencies) throws DebugException {
		notSettable(SymbolProperties.DEPENDENCIES);
	}

	public void setPreferedDisplayFormat(DisplayFormat displayFormat) throws DebugException {
		notSettable(SymbolProperties.DISPLAY_FORMAT);
	}

	public void setDisplayName(String displayName) throws DebugException {
		notSettable(SymbolProperties.DISPLAY_NAME);
	}

	public void setElfType(SymbolProperties.SectionType type) throws DebugException {
		notSettable(SymbolProperties.ELF_TYPE);
	}

	@Override
	public void setEncoding(Encoding encoding) throws DebugException {
		notSettable(SymbolProperties.ENCODING);
	}

	@Override
	public void setEntryAddress(IAddress address) throws DebugException {
		notSettable(SymbolProperties.ENTRY_ADDRESS);
	}

	@Override
	public void setExplicit(boolean value) throws DebugException {
		notSettable(SymbolProperties.EXPLICIT);
	}

	@Override
	public void setExternal(boolean value) throws DebugException {
		notSettable(SymbolProperties.EXTERNAL);
	}

	@Override
	public void setFloatSubEncoding(Float16 encoding) throws DebugException {
		notSettable(SymbolProperties.FLOAT_SUB_ENCODING);
	}

	public void setFrameBase(ILocationDescription location) throws DebugException {
		notSettable(SymbolProperties.FRAME_BASE);
	}

	public void setFriend(ISymbol symbol) throws DebugException {
		notSettable(SymbolProperties.FRIEND);
	}

	@Override
	public void setIdentifierCase(IdentifierCase idCase) throws DebugException {
		notSettable(SymbolProperties.IDENTIFIER_CASE);
	}

	public void setImport(ISymbol symbol) throws DebugException {
		notSettable(SymbolProperties.IMPORT);
	}

	public void setInlined(Inlined inlined) throws DebugException {
		notSettable(SymbolProperties.INLINED);
	}

	public void setLanguage(Language language) throws DebugException {
		notSettable(SymbolProperties.LANGUAGE);
	}

	@Override
	public void setLocation(ILocationDescription location) throws DebugException {
		notSettable(SymbolProperties.LOCATION);
	}

	@Override
	public void setLowerBound(IExpressionDescription bound) throws DebugException {
		notSettable(SymbolProperties.LOWER_BOUND);
	}

	public void setMemberLocation(IMemberLocationDescription memberLocation) throws DebugException {
		notSettable(SymbolProperties.MEMBER_LOCATION);
	}

	@Override
	public void setMutable(boolean value) throws DebugException {
		notSettable(SymbolProperties.MUTABLE);
	}

	/**
	 * Unlike the other setters this one does not throw, so getName keeps returning the empty
	 * string after a call.
	 */
	@Override
	public void setName(String name) throws DebugException {
		// The name is ignored by default
	}

	@Override
	public void setNameLookup(Set<String> nameLookup) throws DebugException {
		notSettable(SymbolProperties.NAME_LOOKUP);
	}

	public void setNamespaceExtension(ISymbol symbol) throws DebugException {
		notSettable(SymbolProperties.NAMESPACE_EXTENSION);
	}

	public void setObjectPointer(IParameterSymbol symbol) throws DebugException {
		notSettable(SymbolProperties.OBJECT_POINTER);
	}

	@Override
	public void setOffsetInBits(IExpressionDescription offset) throws DebugException {
		notSettable(SymbolProperties.OFFSET_IN_BITS);
	}

	@Override
	public void setOptional(boolean value) throws DebugException {
		notSettable(SymbolProperties.OPTIONAL);
	}

	public void setProducer(String producer) throws DebugException {
		notSettable(SymbolProperties.PRODUCER);
	}

	@Override
	public void setProvider(ISymbolProvider provider) throws DebugException {
		notSettable(SymbolProperties.PROVIDER);
	}

	@Override
	public void setPure(boolean value) throws DebugException {
		notSettable(SymbolProperties.PURE);
	}

	/**
	 * Because this refuses, the constructor calls it only after isAddressRangeScopeSymbol answers
	 * true, and a symbol answering false never reaches it from there.
	 */
	@Override
	public void setRanges(List<IAddressRange> ranges) throws DebugException {
		notSettable(SymbolProperties.RANGES);
	}

	/**
	 * Refused under SIZE_IN_BITS, while the matching getter reports CONTAINER_SIZE_IN_BITS through
	 * its delegation.
	 */
	@Override
	public void setSizeInBits(IExpressionDescription size) throws DebugException {
		notSettable(SymbolProperties.SIZE_IN_BITS);
	}

	@Override
	public void setSourceCallColumn(long value) throws DebugException {
		notSettable(SymbolProperties.SOURCE_CALL_COLUMN);
	}

	@Override
	public void setSourceCallFile(ISourceFileName sourceFileName) throws DebugException {
		notSettable(SymbolProperties.SOURCE_CALL_FILE);
	}

	@Override
	public void setSourceCallLine(long value) throws DebugException {
		notSettable(SymbolProperties.SOURCE_CALL_LINE);
	}

	@Override
	public void setSourceColumn(long value) throws DebugException {
		notSettable(SymbolProperties.SOURCE_COLUMN);
	}

	@Override
	public void setSourceFile(ISourceFileName sourceFileName) throws DebugException {
		notSettable(SymbolProperties.SOURCE_FILE);
	}

	@Override
	public void setSourceLine(long value) throws DebugException {
		notSettable(SymbolProperties.SOURCE_LINE);
	}

	public void setSpecification(ISymbol symbol) throws DebugException {
		notSettable(SymbolProperties.SPECIFICATION);
	}

	@Override
	public void setStartScope(IAddress address) throws DebugException {
		notSettable(SymbolProperties.START_SCOPE);
	}

	@Override
	public void setStaticLink(ILocationDescription location) throws DebugException {
		notSettable(SymbolProperties.STATIC_LINK);
	}

	@Override
	public void setStrideInBits(IExpressionDescription value) throws DebugException {
		notSettable(SymbolProperties.STRIDE_IN_BITS);
	}

	public void setString(String string) throws DebugException {
		notSettable(SymbolProperties.STRING);
	}

	@Override
	public void setStringLiteral(boolean isStringLiteral) throws DebugException {
		notSettable(SymbolProperties.STRING_LITERAL);
	}

	public void setThis(boolean isThis) throws DebugException {
		notSettable(SymbolProperties.THIS);
	}

	@Override
	public void setType(ITypeSymbol typeSymbol) throws DebugException {
		notSettable(SymbolProperties.TYPE);
	}

	public void setSecondaryType(ITypeSymbol secondaryType) throws DebugException {
		notSettable(SymbolProperties.SECONDARY_TYPE);
	}

	@Override
	public void setUpperBound(IExpressionDescription bound) throws DebugException {
		notSettable(SymbolProperties.UPPER_BOUND);
	}

	@Override
	public void setUseLocation(IUseLocationDescription location) throws DebugException {
		notSettable(SymbolProperties.USE_LOCATION);
	}

	@Override
	public void setVirtuality(Virtuality virtuality) throws DebugException {
		notSettable(SymbolProperties.VIRTUALITY);
	}

	@Override
	public void setVisibility(Visibility visibility) throws DebugException {
		notSettable(SymbolProperties.VISIBILITY);
	}

	@Override
	public void setVTableLocation(ILocationDescription location) throws DebugException {
		notSettable(SymbolProperties.VTABLE_LOCATION);
	}

	public void setDescription(IFormattedMessage message) throws DebugException {
		notSettable(SymbolProperties.DESCRIPTION);
	}

	public void setBuildId(IBuildId message) throws DebugException {
		notSettable(SymbolProperties.BUILD_ID);
	}

	/*
	 * Utility
	 */

	/**
	 * Throws an exception stating that the property has not been set.
	 *
	 * @param propKey
	 *            used to match the property.
	 * @throws DebugException
	 */
	protected void notGettable(SymbolPropertyKey<?> propKey) throws DebugException {
		// Builds the message from the key's key field, so a null propKey fails with
		// NullPointerException before any PropertyException is created. The caller's return after
		// this call is never reached.
		throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(propKey.key));
	}

	/**
	 * Throws an exception stating that the property cannot be set.
	 *
	 * @param propKey
	 *            used to match the property.
	 * @throws DebugException
	 */
	protected void notSettable(SymbolPropertyKey<?> propKey) throws DebugException {
		// Uses the same message as setProperty, but built from the key's key field rather than the
		// key object.
		throw new PropertyException(Messages.PROPERTY_CANNOT_BE_SET.format(propKey.key));
	}

	/**
	 * Byte order follows the same pattern as the properties above: unset on read, refused on
	 * write, absent on test.
	 */
	public ByteOrder getByteOrder() throws PropertyException, DebugException {
		notGettable(SymbolProperties.BYTE_ORDER);
		return null;
	}

	public boolean hasByteOrder() throws PropertyException, DebugException {
		return false;
	}

	public void setByteOrder(ByteOrder byteOrder) throws PropertyException, DebugException {
		notSettable(SymbolProperties.BYTE_ORDER);
	}

	/**
	 * erase calls this only after hasOnDeletion answers true, so an override of this alone is
	 * never used by erase.
	 */
	public ISymbolDeletionCallback getOnDeletion() throws PropertyException, DebugException {
		notGettable(SymbolProperties.ON_DELETE);
		return null;
	}

	public boolean hasOnDeletion() throws PropertyException, DebugException {
		return false;
	}

	/**
	 * Refused by default, so no callback can be attached to a symbol that does not override this,
	 * and erase then skips the callback step.
	 */
	public void setOnDeletion(ISymbolDeletionCallback callback) throws PropertyException, DebugException {
		notSettable(SymbolProperties.ON_DELETE);
	}

	// These should always return false unless implemented in the necessary classes.
	@Override
	public boolean isScopeSymbol() {
		// The only is* test that declares no exception, so it can be called where DebugException
		// cannot be handled.
		return false;
	}

	@Override
	public boolean isAddressRangeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isAddressRangeScopeSymbol() throws DebugException {
		// Gates both registration in the constructor and removal in erase, so it must answer the
		// same at both times.
		return false;
	}

	@Override
	public boolean isCatchBlockSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isCodeObjectSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isConstantSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isDataObjectSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isEntryPointSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isEnumeratorSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isImportedDeclarationSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isImportedModuleSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isImportedUnitSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isInheritanceSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isInlinedFunctionSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isInterpreterUnitSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isInterpreterFrameSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isLabelSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isLexicalBlockSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isMemberSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isNamespaceSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isObjectSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isParameterSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isPltObjectSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isRegisterGroupSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isRegisterSetSymbol() throws DebugException {
		return false;
	}

	/**
	 * getRootSymbol never consults this; it calls asRootSymbol on the topmost symbol directly.
	 */
	@Override
	public boolean isRootSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isSectionSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isTemplateTypeParameterSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isTemplateValueParameterSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isThrownTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isTryBlockSymbol() throws DebugException {
		return false;
	}

	/**
	 * Separate from the specific type tests below, each of which also answers false until
	 * overridden on its own.
	 */
	@Override
	public boolean isTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isUnspecifiedParametersSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isVariableSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isVariantSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isVariantPartSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isWithStatementSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isBaseTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isStructTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isClassTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isUnionTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isEnumerationTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isPointerTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isReferenceTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isRValueReferenceTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isPointerToMemberTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isArrayTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isStringTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isSetTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isFileTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isFunctionTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isSubrangeTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isSharedTypeSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isCurrentExecutionContextSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isCurrentVmidSymbol() throws DebugException {
		return false;
	}

	@Override
	public boolean isFriendSymbol() throws DebugException {
		return false;
	}

	/**
	 * Get the root symbol which is 'root'.
	 *
	 * @return IRootSymbol
	 */
	private IRootSymbol getRootSymbol() throws DebugException {
		// Climbs parent links until one returns null. For a chain variable, function, compilation
		// unit, image, root, the loop stops at root and returns its asRootSymbol. A detached
		// symbol is its own top. getParentSymbol is called twice per step, so it must return the
		// same value both times.
		ISymbol symbol = this;

		while (symbol.getParentSymbol() != null) {
			symbol = symbol.getParentSymbol();
		}

		// The base asRootSymbol throws DebugException, so a top that does not override it ends the
		// lookup with an exception, not null.
		return symbol.asRootSymbol();
	}

	/**
	 * Returns the root's address map, or null when the root has none. A null result makes the
	 * constructor and erase skip map work silently, while a DebugException from the root walk
	 * propagates to them.
	 */
	private IAddressToSymbolMap getAddressToSymbolMap() throws DebugException {
		IRootSymbol root = getRootSymbol();
		// Checked first because the base getAddressMap throws instead of returning null.
		if (root.hasAddressMap()) {
			return root.getAddressMap();
		}
		return null;
	}

	// Maps the numeric kind returned by getKind() to a readable name
	public static String kindToString(int kind) throws DebugException {
		// The switch compiles only when every SymbolKinds value used is a distinct compile-time
		// constant, so two kinds sharing a number are rejected at build time. A kind equal to
		// SymbolKinds.FUNCTION, for example, yields FUNCTION. Nothing here throws, despite the
		// declared DebugException.
		switch (kind) {
		case SymbolKinds.PLT_OBJECT:
			return "PLT_OBJECT";
		case SymbolKinds.ELF_SECTION:
			return "ELF_SECTION";
		case SymbolKinds.AGGREGATE_TYPE:
			return "AGGREGATE_TYPE";
		case SymbolKinds.ROOT:
			return "ROOT";
		case SymbolKinds.IMAGE:
			return "IMAGE";
		case SymbolKinds.COMPILATION_UNIT:
			return "COMPILATION_UNIT";
		case SymbolKinds.IMPORTED_UNIT:
			return "IMPORTED_UNIT";
		case SymbolKinds.NAMESPACE:
			return "NAMESPACE";
		case SymbolKinds.IMPORTED_DECLARATION:
			return "IMPORTED_DECLARATION";
		case SymbolKinds.IMPORTED_MODULE:
			return "IMPORTED_MODULE";
		case SymbolKinds.CONSTANT:
			return "CONSTANT";
		case SymbolKinds.ENUMERATOR:
			return "ENUMERATOR";
		case SymbolKinds.FUNCTION:
			return "FUNCTION";
		case SymbolKinds.INLINED_FUNCTION:
			return "INLINED_FUNCTION";
		case SymbolKinds.PARAMETER:
			return "PARAMETER";
		case SymbolKinds.UNSPECIFIED_PARAMETERS:
			return "UNSPECIFIED_PARAMETERS";
		case SymbolKinds.VARIABLE:
			return "VARIABLE";
		case SymbolKinds.CATCH_BLOCK:
			return "CATCH_BLOCK";
		case SymbolKinds.LEXICAL_BLOCK:
			return "LEXICAL_BLOCK";
		case SymbolKinds.TRY_BLOCK:
			return "TRY_BLOCK";
		case SymbolKinds.WITH_STATEMENT:
			return "WITH_STATEMENT";
		case SymbolKinds.BASE_TYPE:
			return "BASE_TYPE";
		case SymbolKinds.ARRAY_TYPE:
			return "ARRAY_TYPE";
		case SymbolKinds.CLASS_TYPE:
			return "CLASS_TYPE";
		case SymbolKinds.ENUMERATION_TYPE:
			return "ENUMERATION_TYPE";
		case SymbolKinds.FILE_TYPE:
			return "FILE_TYPE";
		case SymbolKinds.FUNCTION_TYPE:
			return "FUNCTION_TYPE";
		case SymbolKinds.POINTER_TO_MEMBER_TYPE:
			return "POINTER_TO_MEMBER_TYPE";
		case SymbolKinds.SET_TYPE:
			return "SET_TYPE";
		case SymbolKinds.STRING_TYPE:
			return "STRING_TYPE";
		case SymbolKinds.STRUCTURE_TYPE:
			return "STRUCTURE_TYPE";
		case SymbolKinds.SUBRANGE_TYPE:
			return "SUBRANGE_TYPE";
		case SymbolKinds.THROWN_TYPE:
			return "THROWN_TYPE";
		case SymbolKinds.UNION_TYPE:
			return "UNION_TYPE";
		case SymbolKinds.TYPEDEF:
			return "TYPEDEF";
		case SymbolKinds.UNSPECIFIED_TYPE:
			return "UNSPECIFIED_TYPE";
		case SymbolKinds.CONST_TYPE:
			return "CONST_TYPE";
		case SymbolKinds.PACKED_TYPE:
			return "PACKED_TYPE";
		case SymbolKinds.POINTER_TYPE:
			return "POINTER_TYPE";
		case SymbolKinds.REFERENCE_TYPE:
			return "REFERENCE_TYPE";
		case SymbolKinds.RESTRICT_TYPE:
			return "RESTRICT_TYPE";
		case SymbolKinds.SHARED_TYPE:
			return "SHARED_TYPE";
		case SymbolKinds.VOLATILE_TYPE:
			return "VOLATILE_TYPE";
		case SymbolKinds.INHERITANCE:
			return "INHERITANCE";
		case SymbolKinds.MEMBER:
			return "MEMBER";
		case SymbolKinds.VARIANT:
			return "VARIANT";
		case SymbolKinds.VARIANT_PART:
			return "VARIANT_PART";
		case SymbolKinds.TEMPLATE_TYPE_PARAMETER:
			return "TEMPLATE_TYPE_PARAMETER";
		case SymbolKinds.TEMPLATE_VALUE_PARAMETER:
			return "TEMPLATE_VALUE_PARAMETER";
		case SymbolKinds.LABEL:
			return "LABEL";
		case SymbolKinds.ENTRY_POINT:
			return "ENTRY_POINT";
		case SymbolKinds.SECTION:
			return "SECTION";
		case SymbolKinds.OBJECT:
			return "OBJECT";
		case SymbolKinds.DATA_OBJECT:
			return "DATA_OBJECT";
		case SymbolKinds.CODE_OBJECT:
			return "CODE_OBJECT";
		case SymbolKinds.FILE:
			return "FILE";
		}

		// Any value without a case maps to the empty string rather than null or an exception.
		return "";
	}

	/**
	 * Shared by every as* default.
	 */
	private void failSymbol() throws DebugException {
		// The constant comes from the engine package's Messages, written out in full because the
		// imported Messages class is the one from the interfaces package.
		throw new DebugException(com.belbelio.debug.core.engine.Messages.UNEXPECTED_SYMBOL);

	}
}
