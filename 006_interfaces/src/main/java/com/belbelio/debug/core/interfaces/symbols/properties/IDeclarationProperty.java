package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A property indicating if the Symbol is constructed from the result of  a declaration.
 */
public interface IDeclarationProperty {

    /**
     * Test if the property is defined.
     * @return <code>true</code> if the property is defined.
     * @throws DebugException
     */
	public boolean hasDeclaration() throws DebugException;

	/**
	 * @return  <code>true</code> if the result of the symbol is a declaration.
	 * @throws DebugException
	 */
	public boolean getDeclaration() throws DebugException;

	/**
	 * Use {@link #removeDeclaration()} to remove the dynamic property.
	 * @param isDeclaration  <code>true</code> if the result of the symbol is a declaration - <code>false</code> otherwise.
	 * @throws DebugException
	 */
	public void setDeclaration(boolean isDeclaration) throws DebugException;

	/**
	 * Remove the declaration property.
	 * 
	 * @throws DebugException
	 */
	public void removeDeclaration() throws DebugException;
}
