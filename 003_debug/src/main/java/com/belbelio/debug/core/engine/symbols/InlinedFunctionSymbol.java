package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IAggregateTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IClassTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IConstTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDerivedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumerationTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInlinedFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPackedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRestrictTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISetTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISharedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStringTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypedefSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVolatileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

public class InlinedFunctionSymbol extends AddressRangeScopeSymbol
				implements IInlinedFunctionSymbol
{

	/**
	 * Built once when the class loads and shared by every instance, it selects children of the
	 * imported-module kind for listImportedModuleSymbols. LexicalBlockSymbol and NamespaceSymbol
	 * each hold their own field of the same name, built the same way.
	 */
	static final ISymbolFilter IMPORTED_MODULE_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.IMPORTED_MODULE);

	/**
	 * Public, unlike the package-private constructors of LabelSymbol, LexicalBlockSymbol and the
	 * other symbol classes here, so code outside this package can create inlined functions
	 * directly. Any DebugException from the superclass constructor propagates.
	 */
	public InlinedFunctionSymbol(
			IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
	{
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException
	{
		// Callers that switch on the kind, as NameSpaceScopeFilter does, see INLINED_FUNCTION
		// rather than any other kind.
		return SymbolKinds.INLINED_FUNCTION;
	}

	/**
	 * No qualifier layer wraps this symbol, so stripping qualifiers yields the symbol itself.
	 * isConst, isPacked, isRestrict and isVolatile below agree by answering false.
	 */
	@Override
	public ITypeSymbol getUnqualifiedType() throws DebugException
	{
		return this;
	}

	/**
	 * An inlined function is not derived from another type or an alias of one, so the symbol
	 * itself is returned as the underlying type.
	 */
	@Override
	public ITypeSymbol getUnderlyingType() throws DebugException
	{
		return this;
	}

	@Override
	public boolean isInlinedFunctionSymbol()
	{
		return true;
	}

	@Override
	public boolean isConst() throws DebugException
	{
		return false;
	}

	@Override
	public boolean isPacked() throws DebugException
	{
		return false;
	}

	@Override
	public boolean isRestrict() throws DebugException
	{
		return false;
	}

	@Override
	public boolean isVolatile() throws DebugException
	{
		return false;
	}

	/**
	 * The symbol serves as its own type view, so type-level queries such as the is* and as* checks
	 * below can be asked of it directly.
	 */
	@Override
	public ITypeSymbol asTypeSymbol()
	{
		return this;
	}

	/**
	 * Every type-category check from here through isSharedTypeSymbol answers false.
	 */
	@Override
	public boolean isBaseTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isStructTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isClassTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isUnionTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isEnumerationTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isPointerTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isReferenceTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isPointerToMemberTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isArrayTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isStringTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isSetTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isFileTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isFunctionTypeSymbol()
	{
		return false;
	}

	@Override
	public boolean isSubrangeTypeSymbol()
	{
		return false;
	}

	/**
	 * Declared to throw DebugException like the qualifier checks, yet here it only returns false.
	 */
	@Override
	public boolean isSharedTypeSymbol() throws DebugException
	{
		return false;
	}

	/**
	 * Together with asFunctionSymbol and asFunctionTypeSymbol, these are the conversions that
	 * return this symbol.
	 */
	@Override
	public IInlinedFunctionSymbol asInlinedFunctionSymbol()
	{
		return this;
	}

	@Override
	public IFunctionSymbol asFunctionSymbol()
	{
		return this;
	}

	/**
	 * Each as* conversion to a type category this symbol does not belong to throws a
	 * DebugException carrying SYMBOL_NOT_ABASE_TYPE. Callers must check the matching is* method
	 * first or catch the exception.
	 */
	@Override
	public IAggregateTypeSymbol asAggregateTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IArrayTypeSymbol asArrayTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IBaseTypeSymbol asBaseTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IClassTypeSymbol asClassTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IConstTypeSymbol asConstTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IDerivedTypeSymbol asDerivedTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IEnumerationTypeSymbol asEnumerationTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IFileTypeSymbol asFileTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	/**
	 * Unlike the conversions around it, this one succeeds and returns the symbol itself as the
	 * function type.
	 */
	@Override
	public IFunctionTypeSymbol asFunctionTypeSymbol() throws DebugException
	{
		return this;
	}

	@Override
	public IPackedTypeSymbol asPackedTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IPointerToMemberTypeSymbol asPointerToMemberTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IPointerTypeSymbol asPointerTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IQualifiedTypeSymbol asQualifiedTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IReferenceTypeSymbol asReferenceTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IRestrictTypeSymbol asRestrictTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public ISetTypeSymbol asSetTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public ISharedTypeSymbol asSharedTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IStringTypeSymbol asStringTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IStructTypeSymbol asStructTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IStructuredTypeSymbol asStructuredTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public ISubrangeTypeSymbol asSubrangeTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public ITypedefSymbol asTypedefSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IUnionTypeSymbol asUnionTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IUnspecifiedTypeSymbol asUnspecifiedTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	@Override
	public IVolatileTypeSymbol asVolatileTypeSymbol() throws DebugException
	{
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
	}

	/**
	 * An inlined function is not an aggregate, matching asAggregateTypeSymbol, which throws.
	 */
	@Override
	public boolean isAggregate() throws DebugException
	{
		return false;
	}

	@Override
	public List<ISymbol> listImportedModuleSymbols() throws DebugException
	{
		// Asks the inherited findChildSymbols for the children that this class's imported-module
		// filter accepts. Any DebugException from that search propagates.
		return findChildSymbols(IMPORTED_MODULE_FILTER);
	}
}
