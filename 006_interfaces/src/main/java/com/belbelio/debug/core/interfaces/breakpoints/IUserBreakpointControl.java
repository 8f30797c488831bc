package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.List;
import java.util.Set;

/**
 * Non-null by default, but this file uses the findbugs Nullable, not the javax one used in
 * IUserBreakpoint.
 */
@DefaultAnnotation(NonNull.class)
public interface IUserBreakpointControl {

    /**
     * Unlike the resolving variants, the context must be non-null here and no symbol context is
     * taken.
     */
    public IUserBreakpoint createUserBreakpoint(IExecutionContext context, IUserBreakpointLocation location,
            @Nullable List<PropertyKey<IAddress>> addressConditions, @Nullable IInstructionSet specificInstructionSet)
            throws DebugException, BreakpointException;

    /**
     * throws a BreakpointResolutionException if the breakpoint is successfully
     * created but not resolved
     */
    public IUserBreakpoint createAndResolveUserBreakpoint(@Nullable IExecutionContext context,
            IUserBreakpointLocation location, @Nullable List<PropertyKey<IAddress>> addressConditions,
            @Nullable IInstructionSet specificInstructionSet, ISymbolContext symbolContext)
            throws DebugException, BreakpointResolutionException;

    /**
     * Takes the same inputs as createAndResolveUserBreakpoint, plus a message. It may throw
     * BreakpointResolutionException after the breakpoint has been created.
     */
    public IUserBreakpoint createAndResolveInternalBreakpoint(@Nullable IExecutionContext context,
            IUserBreakpointLocation location, @Nullable List<PropertyKey<IAddress>> addressConditions,
            @Nullable IInstructionSet specificInstructionSet, ISymbolContext symbolContext, IFormattedMessage message)
            throws DebugException, BreakpointResolutionException;

    /**
     * Internal breakpoints are not returned when listUserBreakpoints() is called.
     */
    public IUserBreakpoint createInternalBreakpoint(@Nullable IExecutionContext context,
            IUserBreakpointLocation location, Set<IBreakpoint> preExistingHostBreakpoints, ISymbolContext symbolContext,
            IFormattedMessage message) throws DebugException, BreakpointResolutionException;

    /**
     * The context may be null. A failure to resolve is reported as BreakpointResolutionException.
     */
    public void resolveUserBreakpoint(@Nullable IExecutionContext context, IUserBreakpoint userBreakpoint,
            ISymbolContext symbolContext) throws BreakpointResolutionException, DebugException;

    /**
     * The context may be null here, as in resolveUserBreakpoint.
     */
    public void unResolveUserBreakpoint(@Nullable IExecutionContext context, IUserBreakpoint userBreakpoint)
            throws DebugException;

    /**
     * The context is required here, unlike in resolve and unresolve.
     */
    public void deleteUserBreakpoint(IUserBreakpoint bp, IExecutionContext context)
            throws DebugException, BreakpointException;

    /**
     * listUserBreakpoints does not return internal breakpoints.
     */
    public List<IUserBreakpoint> listUserBreakpoints() throws DebugException;

    /**
     * Reads the global skip flag without DebugException. Use skipBreakpoints and unskipBreakpoints
     * to change it.
     */
    public boolean areBreakpointsSkipped();

    /**
     * The context must be non-null for both skipBreakpoints and unskipBreakpoints.
     */
    public void skipBreakpoints(IExecutionContext context) throws DebugException;

    public void unskipBreakpoints(IExecutionContext context) throws DebugException;
}
