/*
 * Type wrapper for POINTER_TYPE symbols, built on CDerivedType. It answers true to isPointerType
 * and decides isStringType by inspecting the pointed-to type. Every other classification query
 * answers false.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

public class CPointerType extends CDerivedType {
	public CPointerType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
		super(proxy, context, symbol);
	}

	/**
	 * Resolves the base type through CDerivedType and asks SymbolUtil.isCharacter about its type
	 * symbol; if the pointed-to type counts as a character type the pointer is treated as a
	 * string, and any DebugException along the way gives false.
	 */
	@Override
	public boolean isStringType() {
		try {
			return SymbolUtil.isCharacter(getSymbolContext(), getBaseType().getSymbol().asTypeSymbol());
		} catch (DebugException e) {
			return false;
		}
	}

	@Override
	public boolean isArrayType() {
		return false;
	}

	@Override
	public boolean isBaseType() {
		return false;
	}

	@Override
	public boolean isEnumerationType() {
		return false;
	}

	@Override
	public boolean isFloatingPointType() {
		return false;
	}

	@Override
	public boolean isFunctionType() {
		return false;
	}

	@Override
	public boolean isPointerToMemberType() {
		return false;
	}

	@Override
	public boolean isPointerType() {
		return true;
	}

	@Override
	public boolean isReferenceType() {
		return false;
	}

	/**
	 * Answering false here separates a plain pointer from CRValueReferenceType, which reports true
	 * to both isPointerType and isRValueReferenceType.
	 */
	@Override
	public boolean isRValueReferenceType() {
		return false;
	}

	@Override
	public boolean isStructuredType() {
		return false;
	}

}
