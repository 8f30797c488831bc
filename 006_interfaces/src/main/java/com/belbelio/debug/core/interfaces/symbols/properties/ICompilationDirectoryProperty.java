package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A property about the compilation directory of a symbol.
 */
public interface ICompilationDirectoryProperty {
	/**
	 * Check a value of the CompilationDirectory property.
	 * <p>Note: {@link #hasCompilationDirectory()} does not check if this dynamic property was assigned a non-null value, 
	 * only that it is defined. Use a dynamic properties getter to determine the assigned value.</p>
	 *
	 * @return <code>true</code> if the property is defined.
	 * @throws DebugException
	 */
	public boolean hasCompilationDirectory()  throws DebugException;

	/**
	 * @return the compilation directory associated with this symbol.
	 * @throws DebugException
	 */
	public String getCompilationDirectory() throws DebugException;
	
	/**
	 * @param compilationDirectory  The compilation directory.
	 * @throws DebugException
	 */
	public void setCompilationDirectory(String compilationDirectory) throws DebugException;
}
