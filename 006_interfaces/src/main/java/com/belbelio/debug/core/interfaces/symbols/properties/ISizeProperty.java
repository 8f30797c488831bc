package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

/**
 * A property about the size of a symbol in bits.
 */
public interface ISizeProperty 
{
    /**
     * @return <code>true</code> If size property defined.
     * @throws DebugException
     */
	public boolean hasSizeInBits() throws DebugException;

	/**
	 * @param context  Symbol context.
	 * @property NOTE: If a symbol is a bit-field, this property will describe the size in bits. To discover the size of the type containing this bit field, reading {@link #getContainerSizeInBits(ISymbolContext)}  is necessary.
	 * @return the size field 
	 * @throws DebugException
	 */
	public IExpressionValue getSizeInBits(ISymbolContext context) throws DebugException;

	/**
	 * Set the size associated with the symbol
	 * 
	 * @param size  - The size to set.
	 * @throws DebugException
	 */
	public void setSizeInBits(IExpressionDescription size) throws DebugException;

	 /**
	 * Determine if the symbol has a container size attribute.
     * @throws DebugException
     * @return true if container exists.
	 */
	public boolean hasContainerSizeInBits() throws DebugException;

	/**
	 * @param context  Symbol context.
	 * @return the container size property, which describe the size of the type underlying the symbol.
	 * @throws DebugException
	 */
	public IExpressionValue getContainerSizeInBits(ISymbolContext context) throws DebugException;

	/**
	 * Set the size of the containing type for the symbol. This property will only be meaningful 
	 * if the object represents a bit-field.
	 * 
	 * @param size  - The size of the containing type.
	 * @throws DebugException
	 */
	public void setContainerSizeInBits(IExpressionDescription size) throws DebugException;
}
