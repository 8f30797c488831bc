/*
 * Models a function as an address-range scope that is also its own type. The unqualified,
 * underlying, function-type and type-symbol views all return this object. Every other specialised
 * type cast throws DebugException, and every qualifier, aggregate and type-category test answers
 * false. Its one query of its own, listImportedModuleSymbols, reuses a shared static filter for
 * SymbolKinds.IMPORTED_MODULE to pick children through the inherited findChildSymbols.
 */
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

/**
 * IFunction symbol.
 *
 *
 */
public class FunctionSymbol extends AddressRangeScopeSymbol implements IFunctionSymbol
{

    /**
     * Filter on imported module symbol kind.
     */
    static final ISymbolFilter IMPORTED_MODULE_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.IMPORTED_MODULE);

    /**
     * Function symbol.
     *
     * @param parent
     *            Parent scope symbol.
     * @param name
     *            Function symbol name.
     * @param addressRanges
     *            IAddress ranges location of the function symbol.
     */
    public FunctionSymbol(final IScopeSymbol parent, final String name, final List<IAddressRange> addressRanges)
        throws DebugException
    {
        // The address ranges go unchanged to AddressRangeScopeSymbol; beyond the static filter,
        // this class adds no fields of its own.
        super(parent, name, addressRanges);
    }

    @Override
    public int getKind() throws SymbolException
    {
        // This kind differs from SymbolKinds.FUNCTION_TYPE, which FunctionTypeSymbol reports, so a
        // kind check tells a function apart from a bare function type even though both can be used
        // as an IFunctionTypeSymbol.
        return SymbolKinds.FUNCTION;
    }

    /**
     * Because this returns the object itself, stripping qualifiers from a function gives back the
     * same symbol, and the qualifier tests below agree by answering false.
     */
    @Override
    public ITypeSymbol getUnqualifiedType() throws DebugException
    {
        // functions are unqualified types!
        return this;
    }

    /**
     * A caller that follows getUnderlyingType repeatedly gets the same object back from a
     * function, so such a walk stops at it.
     */
    @Override
    public ITypeSymbol getUnderlyingType() throws DebugException
    {
        // functions underlying types is itself.
        return this;
    }

    /**
     * Together with isPacked, isRestrict and isVolatile, this reports no qualifiers, which matches
     * the unqualified and underlying types both being this object.
     */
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
     * The function is exposed through its own type interface, so code holding an ITypeSymbol can
     * receive a function directly.
     */
    @Override
    public ITypeSymbol asTypeSymbol()
    {
        return this;
    }

    /**
     * From here on, each type-category test reports false, including isFunctionTypeSymbol, so a
     * function passes none of the tests meant for a specific type category.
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

    /**
     * asFunctionTypeSymbol still returns this object. Code that guards that cast with this test
     * therefore skips functions, while direct callers of the cast get the function back.
     */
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
     * This is declared to throw DebugException like the interface method, though the body only
     * answers false.
     */
    @Override
    public boolean isSharedTypeSymbol() throws DebugException
    {
        return false;
    }

    /**
     * The function cast hands back the same object, so identity comparisons between the returned
     * IFunctionSymbol and this symbol hold.
     */
    @Override
    public IFunctionSymbol asFunctionSymbol()
    {
        return this;
    }

    /**
     * Each cast below except asFunctionTypeSymbol throws DebugException with
     * Messages.SYMBOL_NOT_ABASE_TYPE, so callers must test the kind first or handle the exception.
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
     * Unlike the casts around it, this one succeeds, so a function can be passed wherever a
     * function type is wanted without being wrapped.
     */
    @Override
    public IFunctionTypeSymbol asFunctionTypeSymbol() throws DebugException
    {
        // IFunctionSymbol is a IFunctionTypeSymbol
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

    /**
     * No qualified view is offered, since getUnqualifiedType is already this object; asking for
     * one throws.
     */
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

    /**
     * This matches isSharedTypeSymbol answering false above.
     */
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

    /**
     * A typedef view is refused in the same way as the type-category casts.
     */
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

    /**
     * Volatile is a qualifier view, and like const and restrict it is refused here, matching
     * isVolatile returning false.
     */
    @Override
    public IVolatileTypeSymbol asVolatileTypeSymbol() throws DebugException
    {
        throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
    }

    /**
     * Functions are not aggregates, which is consistent with asAggregateTypeSymbol throwing above.
     */
    @Override
    public boolean isAggregate() throws DebugException
    {
        return false;
    }

    /**
     * Returns the children chosen by the shared IMPORTED_MODULE_FILTER. That static final filter
     * is created once during class initialisation, so each call reuses the same instance instead
     * of asking SymbolFilterFactory again.
     */
    @Override
    public List<ISymbol> listImportedModuleSymbols() throws DebugException
    {
        return findChildSymbols(FunctionSymbol.IMPORTED_MODULE_FILTER);
    }
}
