/*
 * Supplies default behaviour shared by every type symbol: the symbol reports itself as a type,
 * serves as its own unqualified and underlying type, answers false to every qualifier, aggregate
 * and kind query, and rejects nearly every narrowing asXxx cast by throwing a DebugException. A
 * concrete type overrides the query and cast that match its kind, as ArrayTypeSymbol does with
 * isArrayTypeSymbol and asArrayTypeSymbol, so a caller is expected to test with an isXxx method
 * before calling the matching asXxx. Address ranges go to AbstractSymbol unchanged.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.Messages;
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
import com.belbelio.debug.core.interfaces.symbols.IFunctionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPackedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRValueReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRestrictTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISetTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISharedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStringTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypedefSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVolatileTypeSymbol;

import java.util.List;

/**
 * An abstract base implementation for all type symbols.
 *
 */
public abstract class AbstractTypeSymbol extends AbstractSymbol implements ITypeSymbol {
	
	/**
	 * Constructor.
	 * @param parent the parent scope symbol for this symbol.
	 * @param ranges the address ranges for this symbol.
	 *
	 * @throws DebugException on failure
	 */
	public AbstractTypeSymbol(IScopeSymbol parent, List<IAddressRange> ranges) throws DebugException {
		// Parent and ranges are passed on as given; any failure raised while the base symbol is
		// built surfaces here as the declared DebugException.
		super(parent, ranges);
	}
	
	@Override
	public ITypeSymbol asTypeSymbol() {
		// Returning this lets code that holds a general symbol reach the type interface without a
		// cast; it is consistent with isTypeSymbol below answering true.
		return this;
	}
	
	@Override
	public boolean isTypeSymbol() {
		// Fixed at true for every subclass, so the narrowing in asTypeSymbol never fails for a
		// type symbol.
		return true;
	}
	
	@Override
	public ITypeSymbol getUnqualifiedType() throws DebugException {
		// With nothing to strip, the symbol itself is the unqualified type, so repeated calls stay
		// on the same object; a wrapping type would need to override this to return its inner
		// type.
		return this;
	}
	
	@Override
	public ITypeSymbol getUnderlyingType() throws DebugException {
		// Like getUnqualifiedType, the default is this, so looking through a plain type ends
		// immediately at the type itself.
		return this;
	}

	@Override
	public boolean isConst() throws DebugException {
		// The qualifier flags all default to false, which agrees with getUnqualifiedType returning
		// this: a type that overrides nothing carries no qualifiers.
		return false;
	}

	@Override
	public boolean isPacked() throws DebugException {
		return false;
	}

	@Override
	public boolean isRestrict() throws DebugException {
		return false;
	}

	@Override
	public boolean isVolatile() throws DebugException {
		return false;
	}
	
	@Override
	public boolean isBaseTypeSymbol() {
		// Unlike the other kind tests below, this one declares no DebugException, so callers need
		// not handle a failure when asking it.
		return false; // default implementation
	}
	
	@Override
	public boolean isStructTypeSymbol() throws DebugException {
		// Each kind test answers false unless a subclass overrides it for its own kind; a symbol
		// overriding none of them matches no specific kind.
		return false; // default implementation
	}
	
	@Override
	public boolean isClassTypeSymbol() throws DebugException {
		return false; // default implementation
	}
	
	@Override
	public boolean isUnionTypeSymbol() throws DebugException {
		return false; // default implementation
	}
	
	@Override
	public boolean isEnumerationTypeSymbol() throws DebugException {
		return false; // default implementation
	}
	
	@Override
	public boolean isPointerTypeSymbol() throws DebugException {
		return false; // default implementation
	}

	@Override
	public boolean isReferenceTypeSymbol() throws DebugException {
		return false; // default implementation
	}

	@Override
	public boolean isRValueReferenceTypeSymbol() throws DebugException {
		return false; // default implementation
	}

	@Override
	public boolean isPointerToMemberTypeSymbol() throws DebugException {
		return false; // default implementation
	}
	
	@Override
	public boolean isArrayTypeSymbol() throws DebugException {
		// ArrayTypeSymbol overrides this to return true, paired with its own asArrayTypeSymbol, so
		// the test and the cast agree for arrays.
		return false; // default implementation
	}

	@Override
	public boolean isStringTypeSymbol() throws DebugException {
		return false; // default implementation
	}
	
	@Override
	public boolean isSetTypeSymbol() throws DebugException {
		return false; // default implementation
	}

	@Override
	public boolean isFileTypeSymbol() throws DebugException {
		return false; // default implementation
	}

	@Override
	public boolean isFunctionTypeSymbol() throws DebugException {
		return false; // default implementation
	}
	
	@Override
	public boolean isSubrangeTypeSymbol() throws DebugException {
		return false; // default implementation
	}

	@Override
	public boolean isSharedTypeSymbol() throws DebugException {
		// Subclasses override only the tests for their own kind, so for any symbol at most the
		// overridden ones return true.
		return false; // default implementation
	}
	
	@Override
	public IAggregateTypeSymbol asAggregateTypeSymbol() throws DebugException {
		// failSymbol always throws, so the return null after it is never reached; Java still needs
		// a return statement because the throw sits inside another method. For example, calling
		// asAggregateTypeSymbol on an ArrayTypeSymbol ends here with an exception rather than a
		// null result.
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
		throw new DebugException(Messages.SYMBOL_NOT_ABASE_TYPE);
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

	@Override
	public boolean isAggregate() throws DebugException {
		// Defaults to false; AggregateTypeSymbol overrides both this and asAggregateTypeSymbol, so
		// for that class the check and the cast succeed together.
		return false;
	}

	private void failSymbol() throws DebugException {
		// The message is built from kindToString(getKind()), so the exception names the actual
		// kind of the symbol the failed cast was attempted on, for example an array type symbol
		// asked for asStructTypeSymbol reports its own array kind rather than the requested one.
		throw new DebugException(Messages.UNEXPECTED_SYMBOL.format(kindToString(getKind())));
	}

}
