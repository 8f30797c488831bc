/*
 * Type wrapper that CTypeFactory builds for POINTER_TO_MEMBER_TYPE symbols, inheriting
 * derived-type behaviour from CDerivedType. It differs from the other wrappers only in how it
 * answers the classification queries, where isPointerToMemberType alone is true.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

public class CPointerToMemberType extends CDerivedType {
	public CPointerToMemberType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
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
		return true;
	}

	/**
	 * A pointer to member is not reported as a pointer, so code handling pointers has to test
	 * isPointerToMemberType separately to reach this type.
	 */
	@Override
	public boolean isPointerType() {
		return false;
	}

	@Override
	public boolean isReferenceType() {
		return false;
	}

	@Override
	public boolean isStructuredType() {
		return false;
	}
}
