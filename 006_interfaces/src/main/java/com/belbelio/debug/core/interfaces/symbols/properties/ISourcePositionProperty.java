package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;

/**
 * A property that describes a symbol source file position.
 */
public interface ISourcePositionProperty 
{

	/**
	 * Check if the property is defined.
	 * @return <code>true</code> if there is a source file property.
	 * @throws DebugException
	 */
	public boolean hasSourceFile() throws DebugException;

	/**
	 * Check if the property is defined.
	 * @return <code>true</code> if there is a source line property.
	 * @throws DebugException
	 */
	public boolean hasSourceLine() throws DebugException;
	
	/**
	 * Check if the property is defined.
	 * @return <code>true</code> if there is a source column property.
	 * @throws DebugException
	 */
	public boolean hasSourceColumn() throws DebugException;
	
	/**
	 * @return the SourceLine property
	 * @throws DebugException
	 */
	public long getSourceLine() throws DebugException;
	
	/**
	 * @return the SourceColumn property
	 * @throws DebugException
	 */
	public long getSourceColumn() throws DebugException;
	
	/**
	 * @return the SourceFile property
	 * @throws DebugException
	 */
	public ISourceFileName getSourceFile() throws DebugException;
	
	/**
	 * Set the source file name for this symbol.
	 * 
	 * @param fileName  The source file name to set.
	 * @throws DebugException
	 */
	public void setSourceFile(ISourceFileName fileName) throws DebugException;
	
	/**
	 * Set an source line position 
	 * 
	 * @param line  - Source line where the symbol located.
	 * @throws DebugException
	 */
	public void setSourceLine(long line) throws DebugException;
	
	/**
	 * Set the column
	 * 
	 * @param column  - The column value to set.
	 * @throws DebugException
	 */
	public void setSourceColumn(long column) throws DebugException;
}
