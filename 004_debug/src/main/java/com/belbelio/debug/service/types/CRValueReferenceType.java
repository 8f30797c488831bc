/*
 * Type wrapper for rvalue reference symbols, built on CDerivedType. It answers true to both
 * isPointerType and isRValueReferenceType and false to isReferenceType, so it is treated as
 * pointer-like rather than as an lvalue reference.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

public class CRValueReferenceType extends CDerivedType {
	public CRValueReferenceType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
		super(proxy, context, symbol);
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

	/**
	 * Because this answers true, a check on isPointerType alone also matches rvalue references;
	 * code that has to tell them apart must test isRValueReferenceType before isPointerType.
	 */
	@Override
	public boolean isPointerType() {
		return true;
	}

	@Override
	public boolean isReferenceType() {
		return false;
	}

	@Override
	public boolean isRValueReferenceType() {
		return true;
	}

	@Override
	public boolean isStructuredType() {
		return false;
	}

}
