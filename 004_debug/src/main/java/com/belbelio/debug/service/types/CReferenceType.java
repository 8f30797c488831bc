/*
 * Type wrapper that CTypeFactory builds for REFERENCE_TYPE symbols, built on CDerivedType. Among
 * the classification queries only isReferenceType answers true.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

public class CReferenceType extends CDerivedType {
	public CReferenceType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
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

	@Override
	public boolean isPointerType() {
		return false;
	}

	/**
	 * Only lvalue references answer true here; the rvalue kind answers false, and this type is not
	 * reported as a pointer either.
	 */
	@Override
	public boolean isReferenceType() {
		return true;
	}

	@Override
	public boolean isRValueReferenceType() {
		return false;
	}

	@Override
	public boolean isStructuredType() {
		return false;
	}

}
