package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolDeletionCallback;

/**
 * Represents an On Deletion property
 */
public interface IOnDeletionProperty
{
    /**
     * @return the deletion callback object
     * @throws DebugException
     */
	public ISymbolDeletionCallback getOnDeletion() throws DebugException;

	/**
	 * Sets a deletion callback object.
	 * 
	 * @param value  Callback object.
	 * @throws DebugException
	 */
	public void setOnDeletion(ISymbolDeletionCallback value) throws DebugException;

    /**
     * @return <code>true</code> if defined.
     * @throws DebugException
     */
	public boolean hasOnDeletion() throws DebugException;
}
