package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMacroTable;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * This is an implementation of ISymbolContext and forms part of the symbolic
 * debug control for a simple debug target, using debug connection objects to
 * represent the execution context and the resources required.
 * For the more complex case of simultaneous use of several debug connections,
 * such as with different processors of a multiprocessor target system,
 * an instance of this class is used for a symbol context for any
 * connection-execution context pair.
 */
public class ConnectionSymbolContext extends AbstractSymbolContext implements ISymbolContext
{
    /**
     * The connection and execution context together are the identity of this symbol context;
     * equals and hashCode use exactly these two fields.
     */
    private final IConnection connection;
    private final IExecutionContext execContext; // may be null
    private static final Log log = LogFactory
        .getLog(ConnectionSymbolContext.class);

    /**
     * Constructor.
     * @param connection The target connection.
     * @param execContext the execution context to use.
     * @throws FeatureNotSupportedException ISymbolTable not supported.
     */
    public ConnectionSymbolContext(IConnection connection, @NonNull IExecutionContext execContext)
        throws FeatureNotSupportedException
    {
        // The symbol table is fetched once, here. If the symbol controller cannot supply one,
        // FeatureNotSupportedException propagates and no context is created.
        super(connection.getSymbolController().getSymbolTable());

        this.connection = connection;
        this.execContext = execContext;
    }

    /**
     * Finds symbols in the global scope of this context.
     *
     * @param filter
     *            used to control the scope of the search
     * @return Symbols objects located in the global scope in this context
     * @throws com.belbelio.debug.core.interfaces.engine.DebugException general debug exception
     * @throws com.belbelio.debug.core.interfaces.target.TargetException if an error occurs while talking to the target
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#findGlobalSymbols(com.belbelio.debug.core.interfaces.symbols.ISymbolFilter)
     */
    @Override
    public List<ISymbol> findGlobalSymbols(ISymbolFilter filter) throws DebugException, TargetException
    {
        // The scope stays null unless the target is connected and its execution address resolves
        // to a global scope.
        IScopeSymbol scope = null;

        if (connection.isConnected())
        {
            try
            {
                // A DebugException from reading the address or resolving the scope is dropped on
                // purpose, so the search falls back to the root scope instead of failing.
                scope = symbolTable.getGlobalScopeSymbol(connection.getExecutionState().getExecutionAddress(execContext));
            }
            catch (DebugException e)
            {
            }
        }

        if (scope == null)
        {
            // A disconnected target, a failed lookup and a null scope from the table all lead to
            // searching from the root symbol.
            scope = symbolTable.getRootSymbol();
        }

        // This is the only difference from findGlobalAndFileScopeSymbols, which calls
        // findSymbolsInScopeWithNonExtern instead.
        List<ISymbol> symbols = symbolTable.findSymbolsInScope(scope, filter);

        // The guard avoids building the string form of the whole result list when debug logging is
        // off.
        if (log.isDebugEnabled())
        {
            log.debug("  Symbols found: " + symbols);
        }

        return symbols;
    }

    /**
     * Finds symbols in the global scope of this context, including those with file scope.
     *
     * @param filter
     *            used to control the scope of the search
     * @return Symbols objects located in the global and file scopes in this context
     * @throws com.belbelio.debug.core.interfaces.engine.DebugException a general debug exception
     * @throws com.belbelio.debug.core.interfaces.target.TargetException if an error occurs while talking to the target
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#findGlobalAndFileScopeSymbols(com.belbelio.debug.core.interfaces.symbols.ISymbolFilter)
     */
    @Override
    public List<ISymbol> findGlobalAndFileScopeSymbols(ISymbolFilter filter) throws DebugException, TargetException
    {
        // Same connected check and root-scope fallback as findGlobalSymbols.
        IScopeSymbol scope = null;

        if (connection.isConnected())
        {
            try
            {
                scope = symbolTable.getGlobalScopeSymbol(connection.getExecutionState().getExecutionAddress(execContext));
            }
            catch (DebugException e)
            {
            }
        }

        if (scope == null)
        {
            scope = symbolTable.getRootSymbol();
        }

        List<ISymbol> symbols = symbolTable.findSymbolsInScopeWithNonExtern(scope, filter);

        if (log.isDebugEnabled())
        {
            log.debug("  Symbols found: " + symbols);
        }

        return symbols;
    }

    /**
     * Obtain the IScopeSymbol for the most local scope at the current execution address
     *
     * @param filter - The matching criteria for the scope
     * @return The requested scope, or the root scope symbol if no better match is located
     *         and the filter accepts it, otherwise null
     * @throws com.belbelio.debug.core.interfaces.engine.DebugException Locating the requested symbol from the ISymbolTable failed.
     * @throws com.belbelio.debug.core.interfaces.target.TargetException Accessing the program address failed.
     *
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#getMostLocalScopeSymbol(com.belbelio.debug.core.interfaces.symbols.ISymbolFilter)
     */
    @Override
    public IScopeSymbol getMostLocalScopeSymbol(ISymbolFilter filter) throws DebugException, TargetException
    {
        IAddressRangeScopeSymbol symbol = null;

        if (connection.isConnected())
        {
            try
            {
                // The filter is applied by the symbol table. Exceptions are dropped so that the
                // root fallback below can still apply.
                symbol = symbolTable.getMostLocalScopeSymbol(connection.getExecutionState().getExecutionAddress(execContext), filter);
            }
            catch (DebugException e)
            {
            }
        }

        // The root is substituted only when the filter is null or accepts it, so a rejecting
        // filter makes this method return null. The null test comes first so a null filter is
        // never dereferenced.
        if ((symbol == null) && ((filter == null) || (filter.returnSymbol(symbolTable.getRootSymbol()))))
        {
            symbol = symbolTable.getRootSymbol();
        }

        if (log.isDebugEnabled())
        {
            log.debug("Local scope symbol: " + symbol);
        }

        return (IScopeSymbol) symbol;
    }

    /**
     * Returns the <code>IExecutionContext</code> associated with the context.
     * This can be <code>null</code> in which case the associated connection
     * is the assumed execution context.
     *
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#getExecutionContext()
     */
    @Override
    public IExecutionContext getExecutionContext()
    {
        return this.execContext;
    }

    /**
     * Returns the <code>IAddress</code> for the current execution address in the context.
     *
     * @return The program address for the context
     * @throws DebugException On failure
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#getProgramAddress()
     */
    @Override
    public IAddress getProgramAddress() throws DebugException
    {
        // Unlike the find methods, there is no connected check here, and exceptions from the
        // execution state propagate to the caller.
        return this.connection.getExecutionState().getExecutionAddress(execContext);
    }

    /**
     * Returns the {@link IStackFrame IStackFrame}
     * currently associated with this context.
     *
     * @return The top-level stack frame
     * @exception com.belbelio.debug.core.interfaces.engine.DebugException general debug exception.
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#getStackFrame()
     */
    @Override
    public IStackFrame getStackFrame() throws DebugException
    {
        return this.connection.getStackContext().getTopLevelStackFrame(this.execContext);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#getConnection()
     */
    @Override
    public IConnection getConnection()
    {
        return this.connection;
    }

    /**
     * The source lookup objects are fetched from the connection on every call and are not cached
     * in this context.
     */
    @Override
    public ISourceFileLocate getSourceLocate()
        throws FeatureNotSupportedException, DebugException
    {
        return connection.getSymbolController().getSourceLocate();
    }

    @Override
    public ISourceLocationSearch getSourceLocationSearch()
        throws FeatureNotSupportedException, DebugException
    {
        return connection.getSourceLocationSearch();
    }

    @Override
    public ISourceLocationTable getSourceLocationTable()
        throws FeatureNotSupportedException, DebugException
    {
        return connection.getSymbolController().getSourceLocationTable();
    }

    /**
     * This combines the same two fields as equals, with a null execution context contributing 0.
     * For example, a connection hash of 5 and a null context give 31 * (31 * 17 + 5) + 0 = 16492.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 17;
        result = prime * result + this.connection.hashCode();
        result = prime * result + ((this.execContext == null) ? 0 : this.execContext.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj == null) || !(obj instanceof ConnectionSymbolContext))
        {
            return false;
        }

        ConnectionSymbolContext csc = (ConnectionSymbolContext) obj;

        if (!this.connection.equals(csc.getConnection()))
        {
            return false;
        }

        // A null execution context equals only another context whose execution context is also
        // null.
        if (this.execContext == null)
        {
            if (this.execContext == csc.execContext)
            {
                return true;
            }

            return false;
        }

        if (!this.execContext.equals(csc.getExecutionContext()))
        {
            return false;
        }

        return true;
    }

    /**
     * The parameter shadows the field, so the context passed in is forwarded, not this object's
     * own context.
     */
    @Override
    public int getPointerSizeInBits(IExecutionContext execContext) throws FeatureNotSupportedException
    {
        return connection.getSymbolController().getPointerSizeInBits(execContext);
    }

    @Override
    public IMacroTable getMacroTable() throws FeatureNotSupportedException
    {
        return connection.getSymbolController().getMacroTable();
    }

}
