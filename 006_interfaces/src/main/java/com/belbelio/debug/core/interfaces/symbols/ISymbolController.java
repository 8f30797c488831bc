package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * This interface is used to represent all context capable objects and deliver basic lookup capabilities.
 * Note that when working with target-owned identifiers, it is important to make additional target calls, using part
 * of the context, whenever the target may consider the given identifier to be an identical match.
 * For example if using a String operating system name for the context then use the connection to determine if an operating system name
 * is used for the target.
 */
public interface ISymbolController
{

	/**
	 * Returns the symbol table for symbol information associated with a symbol context
	 */
	ISymbolTable getSymbolTable();

	/**
	 * Returns the related macro table
	 */
	IMacroTable getMacroTable() throws FeatureNotSupportedException;

	/**
	 * Returns the related source location table
	 */
	ISourceLocationTable getSourceLocationTable()
	throws FeatureNotSupportedException, DebugException;

	/**
	 * Returns the related source location search service
	 */
	ISourceLocationSearch getSourceLocationSearch()
	throws FeatureNotSupportedException, DebugException;

	/**
	 * Returns the related source locate service
	 */
	ISourceFileLocate getSourceLocate()
	throws FeatureNotSupportedException, DebugException;

	/**
	 * Returns the connection to use to resolve names within the context.
	 */
	IConnection getConnection();

	/**
	 * Returns pointer size in bits
	 * @return Returns pointer size in bits
	 * @throws FeatureNotSupportedException
	 */
	public int getPointerSizeInBits(IExecutionContext executionContext)
	throws FeatureNotSupportedException;
}
