/*
 * Chooses the CType subclass that matches a symbol's kind and constructs it with the given proxy,
 * context and symbol. The bitfield width is passed on only to base, const, enumeration, typedef,
 * volatile and restrict wrappers; the other wrappers are built without it. Kinds not listed in the
 * switch produce null, so callers must handle a null result.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.service.DebugServiceProxy;

public class CTypeFactory {
	public static CType createType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol)
			throws DebugException {
		// A width of -1 creates a type that is not a bitfield.
		return createType(proxy, context, symbol, -1);
	}

	public static CType createType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol,
			int bitfieldSize) throws DebugException {

		// Symbol kinds not listed here have no type wrapper
		switch (symbol.getKind()) {
		case SymbolKinds.ARRAY_TYPE:
			return new CArrayType(proxy, context, symbol);
		case SymbolKinds.BASE_TYPE:
			return new CBaseType(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.CLASS_TYPE:
			return new CClassType(proxy, context, symbol);
		case SymbolKinds.CONST_TYPE:
			return new CConstType(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.ENUMERATION_TYPE:
			return new CEnumerationType(proxy, context, symbol, bitfieldSize);
		// Function symbols and function-type symbols both map to CFunctionType, which lets CType's
		// long name include the function's own name.
		case SymbolKinds.FUNCTION:
			return new CFunctionType(proxy, context, symbol);
		case SymbolKinds.FUNCTION_TYPE:
			return new CFunctionType(proxy, context, symbol);
		// Unspecified types are represented as base types without a bitfield width, even when a
		// width was supplied.
		case SymbolKinds.UNSPECIFIED_TYPE:
			return new CBaseType(proxy, context, symbol);
		case SymbolKinds.POINTER_TO_MEMBER_TYPE:
			return new CPointerToMemberType(proxy, context, symbol);
		case SymbolKinds.POINTER_TYPE:
			return new CPointerType(proxy, context, symbol);
		case SymbolKinds.REFERENCE_TYPE:
			return new CReferenceType(proxy, context, symbol);
		case SymbolKinds.STRUCTURE_TYPE:
			return new CStructType(proxy, context, symbol);
		case SymbolKinds.TYPEDEF:
			return new CTypedef(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.UNION_TYPE:
			return new CUnionType(proxy, context, symbol);
		case SymbolKinds.VOLATILE_TYPE:
			return new CVolatileType(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.RESTRICT_TYPE:
			return new CRestrictType(proxy, context, symbol, bitfieldSize);
		default:
			break;
		}
		// Reached only for kinds the switch does not handle.
		return null;

	}
}
