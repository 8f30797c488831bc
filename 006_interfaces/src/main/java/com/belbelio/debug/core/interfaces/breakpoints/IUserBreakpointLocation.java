package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.util.Set;

/**
 * This interface has no DefaultAnnotation, so the nullability of its return values is not
 * declared.
 */
public interface IUserBreakpointLocation {

    /**
     * Code that switches on this kind needs a new case whenever a constant is added.
     */
    public static enum UserBreakpointLocationKind {
        RAW_ADDRESS,
        SOURCEPOSITION,
        FUNCTION,
        EXPRESSION,
        VARIABLE
    }

    public UserBreakpointLocationKind getBreakLocationKind();

    public Set<IAddress> getRawAddresses();

    public ISourcePosition getSourceLocation();

    public String getFunctionName();

    public String getFunctionCompUnit();

    /**
     * Unlike getRawAddresses, this needs a symbol context and may throw DebugException.
     */
    public Set<IAddress> resolveAddresses(ISymbolContext symbolContext) throws DebugException;

    public String getExpression();

    public String getBreakLocationDescription();

    /** Size of address or data to break on, in bits. */
    public long getLengthInBits();

}
