package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Language;

/**
 * A property about a language
 */
public interface ILanguageProperty 
{
    /**
     * Check if a symbol has a Language property
     * 
     * @return <code>true</code> if the property is defined,<code>false</code> otherwise.
     * @throws DebugException
     */
	public boolean hasLanguage() throws DebugException;

	/**
	 * @return the language property if it is defined.
	 * @throws DebugException
	 */
	public Language getLanguage() throws DebugException;

	/**
	 * Sets the language property for this symbol.
	 * @param value  The language property to associate.
	 * @throws DebugException
	 */
	public void setLanguage(Language value) throws DebugException;
}
