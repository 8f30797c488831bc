package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;

/**
 * A property about an import link.
 */
public interface IImportProperty 
{
	/**
	 * Check if the property is defined.
	 * 
	 * @return <code>true</code> if defined,<code>false</code> otherwise.
	 * @throws DebugException
	 */
	public boolean hasImport() throws DebugException;
	
	
	/**
	 * @return the import
	 * @throws DebugException
	 */
	public ISymbol getImport() throws DebugException;

	/**
	 * Set the imported symbol.
	 * 
	 * @param importSymbol  The imported symbol.
	 * @throws DebugException
	 */
	public void setImport(ISymbol importSymbol) throws DebugException;
}
