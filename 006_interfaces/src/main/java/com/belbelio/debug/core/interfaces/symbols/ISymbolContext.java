package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This is the base interface for all context objects.  This interface provides everything needed to
 * permit a context free expression value to be produced
 */
public interface ISymbolContext extends ISymbolController
{

	/**
	 * Searching global scope for the lowest-scoped symbol with the given name
	 * that matches the given filter
	 * @throws DebugException
	 * @throws TargetException error communicating with the Target
	 */
	List<ISymbol> findGlobalSymbolsByName(String name, ISymbolFilter filter)
	throws DebugException, TargetException;

	/**
	 * Searching all local scopes for the local symbol instances at program address
	 * @throws DebugException
	 * @throws TargetException error communicating with the Target
	 */
	List<ISymbol> findLocalSymbols(ISymbolFilter filter)
	throws DebugException, TargetException;

	/**
	 * Searching all local scopes for the local symbol instances with the given name
	 * at the program address
	 * @throws DebugException
	 * @throws TargetException error communicating with the Target
	 */
	List<ISymbol> findLocalSymbolsByName(String name, ISymbolFilter filter)
	throws DebugException, TargetException;

	/**
	 * Searching all global scopes for all matching symbol instances
	 * @throws DebugException
	 * @throws TargetException error communicating with the Target
	 */
	List<ISymbol> findGlobalSymbols(ISymbolFilter filter)
	throws DebugException, TargetException;

	/**
	 * Searching global and file scopes for all matching symbol instances
	 * @throws DebugException
	 * @throws TargetException error communicating with the Target
	 */
	List<ISymbol> findGlobalAndFileScopeSymbols(ISymbolFilter filter)
	throws DebugException, TargetException;

	/**
	 * Searching all scopes for the most local symbol to the program address
	 * @throws DebugException
	 * @throws TargetException error communicating with the Target
	 */
	IScopeSymbol getMostLocalScopeSymbol(ISymbolFilter filter)
	throws DebugException, TargetException;

	/**
	 * Returns the stack frame associated with this context
	 * @throws DebugException
	 * @return the associated stack frame
	 */
	IStackFrame getStackFrame()
	throws DebugException;

	/**
	 * Returns the program address associated with this expression context.
	 * Throws an exception if address is not applicable
	 * @throws DebugException
	 * @return the associated address
	 */
	@Nonnull IAddress getProgramAddress()
	throws DebugException;

	/**
	 * Returns the execution context associated with this symbol context.
	 * @return This context's execution thread.
	 * @throws DebugException Thrown if there are problems accessing the image file.
	 */
	IExecutionContext getExecutionContext ()
	throws DebugException;
}
