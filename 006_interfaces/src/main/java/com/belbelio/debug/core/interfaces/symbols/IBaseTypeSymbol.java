package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.Float16;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.IEncodingProperty;

/**
 * Base type with an encoding and an optional
 * half-precision float sub-encoding.
 */
public interface IBaseTypeSymbol extends ITypeSymbol, IEncodingProperty
{
	/**
	 * Read and written apart from the encoding property; both calls can throw DebugException.
	 */
	Float16 getFloatSubEncoding() throws DebugException;
	void setFloatSubEncoding(Float16 encoding) throws DebugException;
}
