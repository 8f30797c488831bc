/*
 * Supplies a symbol context fixed to one scope symbol and an execution context, for lookups where
 * no stack frame exists. Symbol tables, source location services and macro tables are fetched
 * again from the connection's symbol controller on each call. Global searches always start from
 * the table's root symbol, so only the most-local-scope query and the program address use the
 * stored scope. Controller lookups whose feature is missing are turned into unchecked exceptions
 * where the method cannot declare them.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.AbstractSymbolContext;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.IMacroTable;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * An implementation of a symbol context based on a scope symbol
 * 
 */
public class ScopedSymbolContext extends AbstractSymbolContext implements ISymbolContext
{
    /**
     * The only scope this context ever reports as most local; enclosing scopes are not searched.
     */
    private final IScopeSymbol scopeSymbol;
    private final IConnection connection;
    /**
     * Returned as given, and may be null; getPointerSizeInBits uses its own parameter, not this
     * field.
     */
    private final IExecutionContext execContext;

    public ScopedSymbolContext(IConnection connection, IExecutionContext execContext, IScopeSymbol scopeSymbol)
            throws FeatureNotSupportedException
    {
        // The superclass is handed the symbol table at construction, while later methods ask the
        // controller again; if the feature is missing, construction already fails with
        // FeatureNotSupportedException.
        super(connection.getSymbolController().getSymbolTable());
        this.connection = connection;
        this.scopeSymbol = scopeSymbol;
        this.execContext = execContext;
    }

    @Override
    public List<ISymbol> findGlobalSymbols(ISymbolFilter filter) throws DebugException, TargetException
    {
        // Searches from the root symbol, so the result does not depend on the stored scope.
        ISymbolTable symbolTable = connection.getSymbolController().getSymbolTable();
        return symbolTable.findSymbolsInScope(symbolTable.getRootSymbol(), filter);
    }

    @Override
    public List<ISymbol> findGlobalAndFileScopeSymbols(ISymbolFilter filter) throws DebugException, TargetException
    {
        ISymbolTable symbolTable = connection.getSymbolController().getSymbolTable();
        // Same root-based search as findGlobalSymbols, but through the table's non-extern variant,
        // so file-scope symbols are included as well as globals.
        return symbolTable.findSymbolsInScopeWithNonExtern(symbolTable.getRootSymbol(), filter);
    }

    @Override
    public IConnection getConnection()
    {
        return connection;
    }

    @Override
    public IScopeSymbol getMostLocalScopeSymbol(ISymbolFilter filter) throws DebugException, TargetException
    {
        // A null filter accepts the scope. Otherwise a scope the filter rejects gives null, not an
        // outer scope: with a subprogram-only filter and a lexical-block scope, the result is
        // null.
        if (filter != null && !filter.returnSymbol(scopeSymbol))
            return null;

        return scopeSymbol;
    }

    @Override
    public ISourceLocationSearch getSourceLocationSearch() throws DebugException
    {
        try
        {
            return connection.getSymbolController().getSourceLocationSearch();
        }
        catch (FeatureNotSupportedException e)
        {
            // A missing feature is treated as impossible here and raised as an unchecked
            // RuntimeException, so the method keeps throwing only DebugException.
            throw new RuntimeException("unreachable code reached");
        }
    }

    @Override
    public ISourceLocationTable getSourceLocationTable() throws DebugException
    {
        try
        {
            return connection.getSymbolController().getSourceLocationTable();
        }
        catch (FeatureNotSupportedException e)
        {
            throw new RuntimeException("unreachable code reached");
        }
    }

    @Override
    public IStackFrame getStackFrame()
    {
        // This context is built from a scope alone and has no frame, so callers must handle null.
        return null;
    }

    @Override
    public ISymbolTable getSymbolTable()
    {
        // getSymbolTable declares no checked exceptions, so the same unchecked conversion is used
        // here.
        try
        {
            return connection.getSymbolController().getSymbolTable();
        }
        catch (FeatureNotSupportedException e)
        {
            throw new RuntimeException("unreachable code reached");
        }
    }

    @Override
    public ISourceFileLocate getSourceLocate() throws DebugException
    {
        try
        {
            return connection.getSymbolController().getSourceLocate();
        }
        catch (FeatureNotSupportedException e)
        {
            throw new RuntimeException("unreachable code reached");
        }
    }

    @Override
    public IAddress getProgramAddress() throws DebugException
    {
        // Asks SymbolUtil for the scope's address with a null second argument. A null result
        // becomes a DebugException that names the scope, so callers never receive null.
        IAddress addr = SymbolUtil.getAddress(scopeSymbol, null);
        if (addr == null)
            throw new DebugException(Messages.NO_ADDRESS_FOR_SCOPE.format(scopeSymbol.getName()));
        return addr;
    }

    @Override
    public IExecutionContext getExecutionContext() throws DebugException
    {
        return execContext;
    }

    @Override
    public int getPointerSizeInBits(IExecutionContext execContext) throws FeatureNotSupportedException
    {
        // The parameter shadows the field, so the size is computed for the execution context the
        // caller passes, not the stored one.
        return connection.getSymbolController().getPointerSizeInBits(execContext);
    }

    @Override
    public IMacroTable getMacroTable() throws FeatureNotSupportedException
    {
        return connection.getSymbolController().getMacroTable();
    }
}
