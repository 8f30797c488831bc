package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;

/**
 * A property about a namespace extension
 */
public interface INamespaceExtensionProperty {
    /**
     * Check if the symbol has a namespace extension property.
     * 
     * @return <code>true</code> if the property is defined.
     * @throws DebugException
     */
    public boolean hasNamespaceExtension()  throws DebugException;
    
    /**
    * @return the value of the namespace extension property.
    * @throws DebugException
    */
	public ISymbol getNamespaceExtension()  throws DebugException;
	
	/**
	 * Set the property value.
	 * @param symbol  - The symbol to set
	 * @throws DebugException
	 */
	public void setNamespaceExtension(ISymbol symbol) throws DebugException;

}
