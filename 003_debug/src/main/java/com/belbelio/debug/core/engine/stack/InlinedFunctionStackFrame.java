/*
 * Represents a symbolic frame for an inlined function, fixed at a given program address, frame
 * address and scope symbol. Registers, connection, source lookup, execution context, register
 * rules and macros are handed to the enclosing frame it was built from. Global and file-scope
 * symbol lookups use the inherited symbol table at this frame's program address, and the local
 * scope is the stored scope symbol. Frames compare equal on frame address and program address
 * only, so two inline frames for different scopes at the same addresses count as the same.
 */
package com.belbelio.debug.core.engine.stack;

import com.belbelio.debug.core.engine.connection.AbstractSymbolContext;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.symbols.IMacroTable;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.List;

/**
 * A stack frame that maintains the scope context of an inlined function. It has the same CFA as the real
 * stack frame it is within but can be seen to be the 'current' frame from the symbolic perspective.
 * 
 */
public class InlinedFunctionStackFrame extends AbstractSymbolContext implements IStackFrame, ISymbolContext
{

    /**
     * The enclosing frame; most calls this frame cannot answer itself are passed to it or to its
     * symbol context.
     */
    final IStackFrame previousFrame;
    final IAddress programAddress;
    final IAddress callFrameAddress;
    final IScopeSymbol scopeSymbol;

    private static Log log = LogFactory.getLog(InlinedFunctionStackFrame.class);

    public InlinedFunctionStackFrame(IStackFrame previousFrame, IAddress programAddress, IAddress callFrameAddress,
                                     IScopeSymbol scopeSymbol)
    {
        // The symbol table is taken from the enclosing frame's context, so the previous frame must
        // be non-null and have a symbol context at construction.
        super(previousFrame.getSymbolContext().getSymbolTable());

        this.previousFrame = previousFrame;
        this.programAddress = programAddress;
        this.callFrameAddress = callFrameAddress;
        this.scopeSymbol = scopeSymbol;
    }

    @Override
    public IStackRegister findRegister(IRegisterName name) throws DebugException
    {
        checkValidFrame();
        return previousFrame.findRegister(name);
    }

    @Override
    public IAddress getCallFrameAddress() throws DebugException
    {
        checkValidFrame();
        // The frame address is the one given at construction, which the decoder takes from the
        // enclosing frame, so it matches that frame.
        return callFrameAddress;
    }

    @Override
    public IAddress getProgramAddress() throws DebugException
    {
        checkValidFrame();
        return programAddress;
    }

    @Override
    public ISymbolContext getSymbolContext()
    {
        checkValidFrame();
        return this;
    }

    /**
     * Does nothing, because the frame holds only final fields and has no cached state to drop.
     */
    @Override
    public void invalidate()
    {
        // This frame is valid as long as it exists
    }

    @Override
    public List<ISymbol> findGlobalSymbols(ISymbolFilter filter) throws DebugException, TargetException
    {
        // The global scope is looked up at this frame's own program address, not the enclosing
        // frame's, so the result follows the inlined location.
        IScopeSymbol scope = symbolTable.getGlobalScopeSymbol(programAddress);
        List<ISymbol> symbols = symbolTable.findSymbolsInScope(scope, filter);
        if (log.isDebugEnabled()) {
            log.debug("  Symbols found: " + symbols.toString());
        }
        return symbols;
    }

    @Override
    public List<ISymbol> findGlobalAndFileScopeSymbols(ISymbolFilter filter) throws DebugException, TargetException
    {
        IScopeSymbol scope = symbolTable.getGlobalScopeSymbol(programAddress);
        // Same scope lookup as findGlobalSymbols, but searches with the WithNonExtern variant of
        // the scope search.
        List<ISymbol> symbols = symbolTable.findSymbolsInScopeWithNonExtern(scope, filter);
        if (log.isDebugEnabled()) {
            log.debug("  Symbols found: " + symbols.toString());
        }
        return symbols;
    }

    @Override
    public IConnection getConnection()
    {
        checkValidFrame();
        return previousFrame.getSymbolContext().getConnection();
    }

    @Override
    public IScopeSymbol getMostLocalScopeSymbol(ISymbolFilter filter) throws DebugException, TargetException
    {
        if (log.isDebugEnabled()) {
            log.debug("Local scope symbol: " + scopeSymbol.toString());
        }
        // A null filter accepts the stored scope; a filter that rejects it yields null rather than
        // searching further outward.
        if (filter != null && !filter.returnSymbol(scopeSymbol)) {
            // Here the filter has erased result
            return null;
        }
        return scopeSymbol;
    }

    @Override
    public ISourceLocationSearch getSourceLocationSearch() throws FeatureNotSupportedException, DebugException
    {
        checkValidFrame();
        return previousFrame.getSymbolContext().getSourceLocationSearch();
    }

    @Override
    public ISourceLocationTable getSourceLocationTable() throws FeatureNotSupportedException, DebugException
    {
        checkValidFrame();
        return previousFrame.getSymbolContext().getSourceLocationTable();
    }

    @Override
    public IStackFrame getStackFrame()
    {
        checkValidFrame();
        return this;
    }

    @Override
    public ISymbolTable getSymbolTable()
    {
        checkValidFrame();
        return symbolTable;
    }

    private void checkValidFrame()
    {
        // Assume always valid
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Inline Stack Frame [Address=");
        builder.append(programAddress);
        builder.append(", CFA=");
        builder.append(callFrameAddress);
        builder.append(", Symbol=");
        // The addresses go through StringBuilder.append, which prints a null as "null".
        builder.append(scopeSymbol.toString());
        builder.append("]");
        return builder.toString();
    }

    @Override
    public ISourceFileLocate getSourceLocate() throws FeatureNotSupportedException, DebugException
    {
        return previousFrame.getSymbolContext().getSourceLocate();
    }

    @Override
    public IStackFrame getPreviousStackFrame()
    {
        // Returns the frame passed in at construction, so walking up from an inline frame reaches
        // the frame it was built on.
        return previousFrame;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        } 
        else if (o != null && o instanceof InlinedFunctionStackFrame)
        {
            InlinedFunctionStackFrame other = (InlinedFunctionStackFrame) o;

            // A null frame address or program address makes the frame unequal even to an
            // identical-looking frame, though an instance still equals itself through the identity
            // check above.
            if ((callFrameAddress != null) && (callFrameAddress.equals(other.callFrameAddress)))
            {
                if ((programAddress != null) && (programAddress.equals(other.programAddress)))
                {
                    return true;
                } else
                {
                    return false;
                }
            } else
            {
                return false;
            }
        } else
        {
            // Objects that are not inline frames fall back to the inherited equality.
            return super.equals(o);            
        }
    }

    @Override
    public int hashCode()
    {
        // Built from the same two addresses as equals, so equal frames hash alike; a null address
        // adds 0, e.g. both null gives 13*37*37 = 17797.
        int r = 13;
        r = r * 37 + ((callFrameAddress == null) ? 0 : callFrameAddress.hashCode());
        r = r * 37 + ((programAddress == null) ? 0 : programAddress.hashCode());
        return r;
    }

    @Override
    public IExecutionContext getExecutionContext() throws DebugException
    {
        // The execution context comes from the enclosing frame itself, while pointer size and
        // macros below go through its symbol context.
        return previousFrame.getExecutionContext();
    }

    @Override
    public int getPointerSizeInBits(IExecutionContext execContext) throws FeatureNotSupportedException
    {
        return previousFrame.getSymbolContext().getPointerSizeInBits(execContext);
    }

    @Override
    public IStackFrameRegisterRules getStackFrameRegisterRules()
    {
        return previousFrame.getStackFrameRegisterRules();
    }

    @Override
    public IMacroTable getMacroTable() throws FeatureNotSupportedException
    {
        return previousFrame.getSymbolContext().getMacroTable();
    }

}
