package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;

/**
 * A property about a specification.
 */
public interface ISpecificationProperty 
{
	/**
	 * @return <code>true</code> if a property is defined, <code>false</code> otherwise.
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasSpecification() throws PropertyException, DebugException;
	
	/**
	 *
	 * @return the symbol specification if any. 
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public ISymbol getSpecification() throws PropertyException, DebugException;

	/**
	 * Set the symbol specification.
	 * @param symbol  - The symbol to set.
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setSpecification(ISymbol symbol) throws PropertyException, DebugException;
}
