/*
 * Iterator contract whose next can throw DebugException, unlike java.util.Iterator.
 */
package com.belbelio.debug.os.stopmode;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface DebuggerIterator<T>
{
	public boolean hasNext();
	
	public T next() throws DebugException;
}
