package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.IDeclarationProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IOffsetProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ISizeProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ISourcePositionProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IStartScopeProperty;

/**
 * Type DWARF entry symbol.
 * 
 * Representation of DW_TAG_base_type
 */
public interface ITypeSymbol extends ISymbol,IDeclarationProperty,IOffsetProperty,ISizeProperty,ISourcePositionProperty,IStartScopeProperty {	
	/**
	 * Returns the 'unqualified' type for this type. If the type is qualified 
	 * (for example, with const, volatile), we should retrieve the underlying 
	 * 'unqualified' type which in most of the cases will be a base type.
	 */
	ITypeSymbol getUnqualifiedType() throws DebugException;
	/**
	 * Returns the 'underlying' type for this type. If it is a pointer, a typedef, 
	 * etc. then the underlying type is different from the symbol itself. If it is
	 * the same, then return 'this'.
	 */
	ITypeSymbol getUnderlyingType() throws DebugException;	
	
	/**
	 * Qualifier flags of this type itself; getUnqualifiedType is what strips const, volatile and
	 * the like.
	 */
	boolean isConst() throws DebugException;
	boolean isVolatile() throws DebugException;
	boolean isRestrict() throws DebugException;
	/**
	 * Layout queries, which can throw DebugException like the qualifier checks.
	 */
	boolean isAggregate()	 throws DebugException;
	boolean isPacked()	 throws DebugException;
}
