/*
 * Wraps a symbol context so that expressions can be evaluated without register access. Symbol
 * searches, source lookups, the program address, pointer size, execution context and macro table
 * are forwarded to the wrapped context. The wrapper reports itself as both the stack frame and
 * that frame's symbol context, so code that moves between the two stays on this object. Through
 * that frame every register lookup throws, and frame data that would need registers comes back as
 * null.
 */
package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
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

import java.util.List;

public class SymbolContextWithNoRegisters implements ISymbolContext, IStackFrame {

    /**
     * The wrapped context; every delegated lookup goes to it, and it is the source of the real
     * stack frame that invalidate reaches.
     */
    private final ISymbolContext context;

    public SymbolContextWithNoRegisters(ISymbolContext context) {
        this.context = context;
    }

    @Override
    public List<ISymbol> findGlobalSymbols(ISymbolFilter filter) throws DebugException, TargetException {
        return context.findGlobalSymbols(filter);
    }

    @Override
    public List<ISymbol> findGlobalAndFileScopeSymbols(ISymbolFilter filter) throws DebugException, TargetException {
        return context.findGlobalAndFileScopeSymbols(filter);
    }

    @Override
    public List<ISymbol> findGlobalSymbolsByName(String name, ISymbolFilter filter) throws DebugException, TargetException {
        return context.findGlobalSymbolsByName(name, filter);
    }

    @Override
    public List<ISymbol> findLocalSymbols(ISymbolFilter filter) throws DebugException, TargetException {
        return context.findLocalSymbols(filter);
    }

    @Override
    public List<ISymbol> findLocalSymbolsByName(String name, ISymbolFilter filter) throws DebugException, TargetException {
        return context.findLocalSymbolsByName(name, filter);
    }

    @Override
    public IConnection getConnection() {
        return context.getConnection();
    }

    @Override
    public IScopeSymbol getMostLocalScopeSymbol(ISymbolFilter scopeFilter) throws DebugException, TargetException {
        return context.getMostLocalScopeSymbol(scopeFilter);
    }

    @Override
    public ISourceFileLocate getSourceLocate() throws FeatureNotSupportedException, DebugException {
        return context.getSourceLocate();
    }

    @Override
    public ISourceLocationSearch getSourceLocationSearch() throws FeatureNotSupportedException, DebugException {
        return context.getSourceLocationSearch();
    }

    @Override
    public ISourceLocationTable getSourceLocationTable() throws FeatureNotSupportedException, DebugException {
        return context.getSourceLocationTable();
    }

    @Override
    public IStackFrame getStackFrame() throws DebugException {
        // Returning this instead of the wrapped frame is what routes register lookups to
        // findRegister below.
        return this;
    }

    @Override
    public ISymbolTable getSymbolTable() {
        return context.getSymbolTable();
    }

    // This object acts as its own stack frame so that every register lookup fails;
    // the remaining stack frame methods delegate to the wrapped context or return null.

    @Override
    public IStackRegister findRegister(IRegisterName name) throws DebugException {
        // The unknown register's name is passed as the message argument and also kept on the
        // exception, so callers can report which register was asked for.
        throw new RegisterNotFoundException(Messages.NO_KNOWN_REG.format(name), name);
    }

    @Override
    public IAddress getCallFrameAddress() throws DebugException {
        // Callers get null rather than an exception, so code using this frame must handle a
        // missing call frame address.
        return null;
    }

    @Override
    public IAddress getProgramAddress() throws DebugException {
        // The program address still comes from the wrapped context, so scope and symbol lookups by
        // address keep working.
        return context.getProgramAddress();
    }

    @Override
    public ISymbolContext getSymbolContext() {
        // Returns this rather than the wrapped context, keeping the frame-to-context round trip on
        // the register-free wrapper.
        return this;
    };

    @Override
    public void invalidate() {
        IStackFrame stackFrame;
        try {
            // Invalidates the wrapped context's real frame. A DebugException from fetching it is
            // ignored, so invalidate never fails, and a null frame is skipped.
            stackFrame = context.getStackFrame();
            if (stackFrame != null) {
                stackFrame.invalidate();
            }
        } catch (DebugException e) {
        }
    }

    @Override
    public IExecutionContext getExecutionContext() throws DebugException {
        return context.getExecutionContext();
    }

    /**
     * Returns null, so callers see a single frame with nothing above it.
     */
    @Override
    public IStackFrame getPreviousStackFrame() throws DebugException {
        // Provide no info about being inlined
        return null;
    }

    /**
     * Pointer width is taken from the wrapped context, so address sizes match the real target.
     */
    @Override
    public int getPointerSizeInBits(IExecutionContext execContext) throws FeatureNotSupportedException {
        // Provide same info
        return context.getPointerSizeInBits(execContext);
    }

    @Override
    public IStackFrameRegisterRules getStackFrameRegisterRules() {
        // Callers get null, as no register rules are given for this frame.
        return null;
    }

    @Override
    public IMacroTable getMacroTable() throws FeatureNotSupportedException {
        return context.getMacroTable();
    }
}
