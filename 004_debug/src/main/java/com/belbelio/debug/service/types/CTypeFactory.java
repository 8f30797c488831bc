package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

public class CTypeFactory {
	/**
	 * Passes -1, so the resulting type is not a bitfield.
	 */
	public static CType createType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol)
			throws DebugException {
		return createType(proxy, context, symbol, -1);
	}

	/**
	 * Only the base (kind 19), const, enumeration, typedef, volatile and restrict wrappers receive
	 * bitfieldSize. The other kinds drop it.
	 */
	public static CType createType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol,
			int bitfieldSize) throws DebugException {

		// Symbol kinds not listed here have no type wrapper
		switch (symbol.getKind()) {
		case 20:
			return new CArrayType(proxy, context, symbol);
		case 19:
			return new CBaseType(proxy, context, symbol, bitfieldSize);
		case 21:
			return new CClassType(proxy, context, symbol);
		case 34:
			return new CConstType(proxy, context, symbol, bitfieldSize);
		case 22:
			return new CEnumerationType(proxy, context, symbol, bitfieldSize);
		case 10:
			return new CFunctionType(proxy, context, symbol);
		case 24:
			return new CFunctionType(proxy, context, symbol);
		case 33:
			return new CBaseType(proxy, context, symbol);
		case 25:
			return new CPointerToMemberType(proxy, context, symbol);
		case 36:
			return new CPointerType(proxy, context, symbol);
		case 37:
			return new CReferenceType(proxy, context, symbol);
		case 28:
			return new CStructType(proxy, context, symbol);
		case 32:
			return new CTypedef(proxy, context, symbol, bitfieldSize);
		case 31:
			return new CUnionType(proxy, context, symbol);
		case 40:
			return new CVolatileType(proxy, context, symbol, bitfieldSize);
		case 38:
			return new CRestrictType(proxy, context, symbol, bitfieldSize);
		// Unlisted kinds fall through to null, so every caller must handle a null result.
		default:
			break;
		}
		return null;

	}
}
