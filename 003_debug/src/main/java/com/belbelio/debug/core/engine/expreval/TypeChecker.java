package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumerationTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Iterator;
import java.util.List;

/**
 * Decides whether a value of one type can be assigned to a location of another, recursing into
 * element, pointee, return, parameter and member types. Both sides are unqualified before any kind
 * test, so qualifiers never affect the result.
 */
public class TypeChecker {

	/**
	 * Checks if the left-hand side of the assignment type will be compatible
	 * with the right-hand side assignment type.
	 *
	 * @param context
	 *            the symbol context
	 * @param lhsType
	 *            the left-hand side assignment type.
	 * @param rhsType
	 *            the right-hand side assignment type.
	 *
	 * @return <code>true</code> if the assignment would be compatible else
	 *         <code>false</code>
	 *
	 * @throws DebugException
	 */
	public boolean areCompatible(ISymbolContext context, ITypeSymbol lhsType, ITypeSymbol rhsType)
	        throws DebugException {
		boolean isCompatible = false;

		// Shortcut if the types are the same.
		if (lhsType == rhsType) {
			return true;
		}

		// Resolve the type passed so that we can check them.
		lhsType = lhsType.getUnqualifiedType();
		rhsType = rhsType.getUnqualifiedType();

		// Dispatch is on the left-hand kind only. Each helper decides for itself whether a
		// reference on the right is replaced by its referred type.
		switch (lhsType.getKind()) {
		// Primitives
		case SymbolKinds.BASE_TYPE:
			isCompatible = checkPrimitivesAreCompatible(context, lhsType.asBaseTypeSymbol(), rhsType);
			break;

		// Arrays
		case SymbolKinds.ARRAY_TYPE:
			isCompatible = checkArraysAreCompatible(context, lhsType.asArrayTypeSymbol(), rhsType);
			break;

		// Pointers
		case SymbolKinds.POINTER_TYPE:
			isCompatible = checkPointersAreCompatible(context, lhsType.asPointerTypeSymbol(), rhsType);
			break;

		// Enumerations
		case SymbolKinds.ENUMERATION_TYPE:
			isCompatible = checkEnumerationIsCompatible(context, lhsType.asEnumerationTypeSymbol(), rhsType);
			break;

		// Classes and structures
		case SymbolKinds.CLASS_TYPE:
		case SymbolKinds.STRUCTURE_TYPE:
			isCompatible = checkStructuresAreCompatible(context, lhsType, rhsType);
			break;

		// Functions
		case SymbolKinds.FUNCTION_TYPE:
			isCompatible = checkFunctionsAreCompatible(context, lhsType.asFunctionTypeSymbol(), rhsType);
			break;

		// Unions
		case SymbolKinds.UNION_TYPE:
			isCompatible = checkUnionsAreCompatible(context, lhsType, rhsType);
			break;

		// References
		case SymbolKinds.REFERENCE_TYPE:
			isCompatible = checkReferencesAreCompatible(context, lhsType.asReferenceTypeSymbol(), rhsType);
			break;
		}
		return isCompatible;
	}

	/**
	 * Checks if the type is an address type i.e. pointer, reference or array.
	 *
	 * @param type
	 *            the type to check
	 * @return <code>true</code> if it is an address type otherwise
	 *         <code>false</code>
	 * @throws DebugException
	 */
	public boolean isAddressType(ITypeSymbol type) throws DebugException {
		return (isType(type, SymbolKinds.POINTER_TYPE) || isType(type, SymbolKinds.REFERENCE_TYPE)
		        || isType(type, SymbolKinds.ARRAY_TYPE));
	}

	/**
	 * Checks if the type is a structured type.
	 *
	 * @param type
	 *            the type to check
	 * @return <code>true</code> if it is a structured type otherwise
	 *         <code>false</code>
	 * @throws DebugException
	 */
	public boolean isStructuredType(ITypeSymbol type) throws DebugException {
		ISymbol sym = type.getUnqualifiedType();

		switch (sym.getKind()) {
		case SymbolKinds.CLASS_TYPE:
		case SymbolKinds.STRUCTURE_TYPE:
		case SymbolKinds.UNION_TYPE:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Checks if the type is a void type.
	 *
	 * @param context
	 *            the symbol context
	 * @param type
	 *            the type to check
	 * @return <code>true</code> if it is a void type otherwise
	 *         <code>false</code>
	 * @throws DebugException
	 */
	public boolean isVoidType(ISymbolContext context, ITypeSymbol type) throws DebugException {
		ITypeSymbol symbol = type.getUnqualifiedType();

		// Either a void kind or a zero-sized base type
		if (symbol.getKind() == SymbolKinds.UNSPECIFIED_TYPE
		        || ((symbol.getKind() == SymbolKinds.BASE_TYPE && SymbolUtil.getSymbolSize(symbol, context) == 0L))) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if arrays are compatible.
	 *
	 * @param context
	 *            the symbol context
	 * @param lhsType
	 *            the type to check against
	 * @param rhsType
	 *            the type to check for compatibility
	 * @return <code>true</code> if composite types are compatible otherwise
	 *         <code>false</code>
	 *
	 * @throws DebugException
	 */
	private boolean checkArraysAreCompatible(ISymbolContext context, IArrayTypeSymbol lhsType, ITypeSymbol rhsType)
	        throws DebugException {
		boolean isCompatible = false;

		// A reference on the right is compared through its referred type, so a reference to an
		// array behaves as the array itself.
		if (isType(rhsType, SymbolKinds.REFERENCE_TYPE)) {
			rhsType = rhsType.asReferenceTypeSymbol().getType().getUnqualifiedType();
		}

		// If the RHS is aggregate, it could still be compatible with the array
		if (isType(rhsType, SymbolKinds.AGGREGATE_TYPE)) {
			return checkAggregateIsCompatible(context, lhsType, rhsType);
		}

		if (isType(rhsType, SymbolKinds.ARRAY_TYPE)) {

			long lhsSize = SymbolUtil.getSymbolSize(lhsType, context);
			long rhsSize = SymbolUtil.getSymbolSize(rhsType, context);

			// Current LHS is too small to be storing current RHS
			if (lhsSize < rhsSize) {
				return false;
			}
			isCompatible = areCompatible(context, lhsType.getType(), rhsType.asArrayTypeSymbol().getType());
		}
		return isCompatible;
	}

	/**
	 * Checks if enumeration is compatible.
	 *
	 * @param context
	 *            the symbol context
	 * @param lhsType
	 *            the type to check against
	 * @param rhsType
	 *            the type to check for compatibility
	 * @return <code>true</code> if composite types are compatible otherwise
	 *         <code>false</code>
	 *
	 * @throws DebugException
	 */
	private boolean checkEnumerationIsCompatible(ISymbolContext context, IEnumerationTypeSymbol lhsType,
	        ITypeSymbol rhsType) throws DebugException {

		if (isType(rhsType, SymbolKinds.REFERENCE_TYPE)) {
			rhsType = rhsType.asReferenceTypeSymbol().getType().getUnqualifiedType();
		}

		// Two enumerations match by name only. Any other right-hand type is compared against the
		// enumeration's underlying type.
		if (isType(rhsType, SymbolKinds.ENUMERATION_TYPE)) {
			return lhsType.getName().equals(rhsType.getName());
		}
		return areCompatible(context, lhsType.getType(), rhsType);
	}

	/**
	 * Checks if two function types are compatible.
	 *
	 * @param context
	 *            the symbol context
	 * @param lhsType
	 *            the function to check against
	 * @param rhsType
	 *            the function to check for compatibility
	 * @return <code>true</code> if composite types are compatible otherwise
	 *         <code>false</code>
	 * @throws DebugException
	 */
	private boolean checkFunctionsAreCompatible(ISymbolContext context, IFunctionTypeSymbol lhsType, ITypeSymbol rhsType)
	        throws DebugException {
		boolean isCompatible = true;

		if (isType(rhsType, SymbolKinds.REFERENCE_TYPE)) {
			rhsType = rhsType.asReferenceTypeSymbol().getType().getUnqualifiedType();
		}

		if (!isType(rhsType, SymbolKinds.FUNCTION_TYPE)) {
			return false;
		}

		IFunctionTypeSymbol rhsFn = rhsType.asFunctionTypeSymbol();
		// Return types are compared before parameters, and any mismatch ends the check.
		isCompatible = areCompatible(context, lhsType.getType(), rhsFn.getType());

		// If the return types of the functions are not compatible they cannot
		// be compatible either
		if (!isCompatible) {
			return false;
		}

		// Parameter symbols of each function
		List<ISymbol> lhsParamSymbols = lhsType.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.PARAMETER));
		List<ISymbol> rhsParamSymbols = rhsFn.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.PARAMETER));

		// If they have a different number of parameters, then they cannot be
		// compatible
		if (lhsParamSymbols.size() != rhsParamSymbols.size()) {
			return false;
		}

		Iterator<ISymbol> lhsItr = lhsParamSymbols.iterator();
		Iterator<ISymbol> rhsItr = rhsParamSymbols.iterator();
		// Parameters are paired in declaration order. The equal-count check above guarantees the
		// right-hand iterator does not run out.
		while (lhsItr.hasNext()) {
			ITypeSymbol lhsParamType = lhsItr.next().asParameterSymbol().getType();
			ITypeSymbol rhsParamType = rhsItr.next().asParameterSymbol().getType();

			isCompatible = areCompatible(context, lhsParamType, rhsParamType);
			if (!isCompatible) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if primitives are compatible.
	 *
	 * @param context
	 *            the symbol context
	 * @param lhsType
	 *            the type to check against
	 * @param rhsType
	 *            the type to check for compatibility
	 * @return <code>true</code> if primitive types are compatible otherwise
	 *         <code>false</code>
	 *
	 * @throws DebugException
	 */
	private boolean checkPrimitivesAreCompatible(ISymbolContext context, IBaseTypeSymbol lhsType, ITypeSymbol rhsType)
	        throws DebugException {

		if (isType(rhsType, SymbolKinds.REFERENCE_TYPE)) {
			rhsType = rhsType.asReferenceTypeSymbol().getType().getUnqualifiedType();
		}
		if (!isType(rhsType, SymbolKinds.BASE_TYPE)) {
			return false;
		}
		IBaseTypeSymbol rhs = rhsType.asBaseTypeSymbol();

		// Encoding and bit size must both match, so there is no implicit widening. A 16-bit and a
		// 32-bit value of the same encoding are incompatible.
		if (lhsType.getEncoding() != rhs.getEncoding()) {
			return false;
		}

		IExecutionContext execContext = context.getExecutionContext();
		// Sizes are read through the execution context, so this can throw if the target cannot be
		// read.
		long lhsSize = lhsType.getSizeInBits(context).readTypedAsLong(execContext);
		long rhsSize = rhs.getSizeInBits(context).readTypedAsLong(execContext);

		return lhsSize == rhsSize;
	}

	/**
	 * Checks if pointers are compatible.
	 *
	 * @param context
	 *            the symbol context
	 * @param lhsType
	 *            the type to check against
	 * @param rhsType
	 *            the type to check for compatibility
	 * @return <code>true</code> if composite types are compatible otherwise
	 *         <code>false</code>
	 *
	 * @throws DebugException
	 */
	private boolean checkPointersAreCompatible(ISymbolContext context, IPointerTypeSymbol lhsType, ITypeSymbol rhsType)
	        throws DebugException {
		boolean isCompatible = false;

		// If the RHS is aggregate, it could still be compatible with the pointer
		if (isType(rhsType, SymbolKinds.AGGREGATE_TYPE)) {
			return checkAggregateIsCompatible(context, lhsType, rhsType);
		}

		ITypeSymbol lhsPointerType = lhsType.getType();
		// A non-address right-hand side is compared directly with the pointed-to function type, so
		// a function can be assigned to a function pointer.
		if (isType(lhsPointerType, SymbolKinds.FUNCTION_TYPE) && !isAddressType(rhsType)) {
			return areCompatible(context, lhsPointerType, rhsType);
		}

		if (isAddressType(rhsType)) {
			// The element or pointee type is taken from the properties, which lets a pointer,
			// reference or array on the right be handled alike.
			ITypeSymbol rhsPointerType = rhsType.getProperties().getType();

			// void on either side accepts any pointee.
			if (isVoidType(context, lhsPointerType) || isVoidType(context, rhsPointerType)) {
				return true;
			}
			isCompatible = areCompatible(context, lhsPointerType, rhsPointerType);
		}

		return isCompatible;
	}

	/**
	 * Checks if references are compatible.
	 *
	 * @param context
	 *            the symbol context
	 * @param lhsType
	 *            the type to check against
	 * @param rhsType
	 *            the type to check for compatibility
	 * @return <code>true</code> if composite types are compatible otherwise
	 *         <code>false</code>
	 *
	 * @throws DebugException
	 */
	private boolean checkReferencesAreCompatible(ISymbolContext context, IReferenceTypeSymbol lhsType,
	        ITypeSymbol rhsType) throws DebugException {

		ITypeSymbol lhsRefType = lhsType.getType();
		if (isType(rhsType, SymbolKinds.REFERENCE_TYPE)) {
			// The reference is not unqualified here. The recursive call unqualifies both sides
			// anyway.
			rhsType = rhsType.asReferenceTypeSymbol().getType();
		}
		return areCompatible(context, lhsRefType, rhsType);
	}

	/**
	 * Checks if structures are compatible.
	 *
	 * @param context
	 *            the symbol context
	 * @param lhsType
	 *            the type to check against
	 * @param rhsType
	 *            the type to check for compatibility
	 * @return <code>true</code> if composite types are compatible otherwise
	 *         <code>false</code>
	 * @throws DebugException
	 */
	private boolean checkStructuresAreCompatible(ISymbolContext context, ITypeSymbol lhsType, ITypeSymbol rhsType)
	        throws DebugException {
		if (isType(rhsType, SymbolKinds.REFERENCE_TYPE)) {
			rhsType = rhsType.asReferenceTypeSymbol().getType().getUnqualifiedType();
		}

		// If the RHS is aggregate, it could still be compatible with the structure
		if (isType(rhsType, SymbolKinds.AGGREGATE_TYPE)) {
			return checkAggregateIsCompatible(context, lhsType, rhsType);
		}

		if (!isStructuredType(rhsType)) {
			return false;
		}
		// Structures are compared by name only, with no member-by-member check.
		return lhsType.getName().equals(rhsType.getName());
	}

	/**
	 * An aggregate initializer must hold exactly one member, and it is accepted if any union
	 * member takes it. Otherwise only a union with the same name matches.
	 */
	private boolean checkUnionsAreCompatible(ISymbolContext context, ITypeSymbol lhsType, ITypeSymbol rhsType)
	        throws DebugException {

		boolean isCompatible = false;
		if (isType(rhsType, SymbolKinds.REFERENCE_TYPE)) {
			rhsType = rhsType.asReferenceTypeSymbol().getType().getUnqualifiedType();
		}

		if (isType(rhsType, SymbolKinds.AGGREGATE_TYPE)) {
			List<ISymbol> members = rhsType.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER);

			// can't assign a composite with more than one initialization
			if (members.size() != 1) {
				return false;
			}

			ITypeSymbol elementaryInitType = members.get(0).asMemberSymbol().getType();
			int index = 0;

			// Look for a union member that accepts the single initializer
			while (!isCompatible) {
				// Members are tried in index order until one accepts the initializer. A null child
				// means the members are exhausted, and the result is false.
				ISymbol child = SymbolUtil.getChildSymbol(context, lhsType, index++);

				if (child == null) {
					break;
				}

				isCompatible = areCompatible(context, child.asTypeSymbol(), elementaryInitType);
			}

			return isCompatible;
		}

		if (!isType(rhsType, SymbolKinds.UNION_TYPE)) {
			return false;
		}

		return lhsType.getName().equals(rhsType.getName());
	}

	/**
	 * Checks if a symbol is of the type specified.
	 *
	 * @param type
	 *            the ITypeSymbol
	 * @param symbolKind
	 *            the kind to test for
	 * @return <code>true</code> if the symbol is of the specified type.
	 *         <code>false</code> otherwise.
	 *
	 * @throws DebugException
	 */
	private boolean isType(ITypeSymbol type, int symbolKind) throws DebugException {
		ISymbol unqType = type.getUnqualifiedType();
		if (unqType.getKind() == symbolKind) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if aggregate types are compatible by comparing assignable fields
	 * between right-hand side to the elements and fields in the left-hand side.
	 *
	 * @param context
	 *            the symbol context
	 * @param lhsType
	 *            the type to check against
	 * @param rhsType
	 *            the type to check for compatibility
	 * @return <code>true</code> if composite types are compatible otherwise
	 *         <code>false</code>
	 *
	 * @throws DebugException
	 */
	private boolean checkAggregateIsCompatible(ISymbolContext context, ITypeSymbol lhsType, ITypeSymbol rhsType)
	        throws DebugException {
		boolean isCompatible = true;
		int index = 0;

		// Children are paired by index. The left side may have more children than the right: three
		// left fields against two compatible right fields gives true, while two against three
		// gives false. An empty right side gives true at once.
		while (isCompatible) {
			ISymbol ca = SymbolUtil.getChildSymbol(context, lhsType, index);
			ISymbol cb = SymbolUtil.getChildSymbol(context, rhsType, index);

			// RHS has more fields than LHS, cannot be compatible
			if (ca == null && cb != null) {
				isCompatible = false;
				break;
			}

			// We've hit the end of the RHS symbols, so its compatible.
			if (cb == null) {
				break;
			}

			isCompatible = areCompatible(context, ca.asTypeSymbol(), cb.asTypeSymbol());
			index++;
		}
		return isCompatible;
	}
}
