package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Parameters and return values are non-null unless marked Nullable, which here means
 * javax.annotation.Nullable.
 */
@DefaultAnnotation(NonNull.class)
public interface IUserBreakpoint {

    /**
     * return underlying breakpoints
     */
    public List<IUserAddressBreakpoint> listUnderlyingBreakpoints();

    public boolean isEnabled() throws DebugException;

    /**
     * A null execution context is accepted here and in disable.
     */
    public void enable(IConnection connection, @Nullable IExecutionContext executionContext)
            throws DebugException, BreakpointException;

    public void disable(IConnection connection, @Nullable IExecutionContext executionContext)
            throws DebugException, BreakpointException;

    /**
     * Both the representing context and the context collection may be null.
     */
    public void setExecutionContexts(IConnection connection, @Nullable IExecutionContext executionContext,
            @Nullable Collection<IExecutionContext> contexts) throws DebugException;

    public UserBreakpointProperties getUserBreakpointProperties();

    /**
     * Takes the context before the connection, the reverse of most methods here, so check argument
     * order at call sites.
     */
    public void deleteUnderlyingBreakpoint(IExecutionContext context, IConnection connection,
            IUserAddressBreakpoint breakpoint) throws DebugException;

    public List<IExecutionContext> getExecutionContexts() throws DebugException;

    public IUserBreakpointLocation getBreakLocation();

    public boolean isDeferred();

    public @Nullable IInstructionSet getSpecificInstructionSet();

    /**
     * May return null, so check it before iterating.
     */
    public @Nullable List<PropertyKey<IAddress>> getAddressConditionsForBreakpoint();

    public void setIgnoreCount(IConnection connection, int ignoreCount) throws DebugException;

    /**
     * There are two counts: the value given to setIgnoreCount and the current value from
     * getCurrentIgnoreCount. They may differ.
     */
    public int getSetIgnoreCount() throws DebugException;

    public int getCurrentIgnoreCount() throws DebugException;

    public void setCondition(IConnection connection, String condition) throws DebugException;

    /**
     * May return null even though setCondition takes a non-null string.
     */
    public @Nullable String getCondition();

    public void setScript(IConnection connection, String script) throws DebugException;

    public String getScript();

    public void setScriptArgs(IConnection connection, List<String> scriptArgs) throws DebugException;

    public List<String> getScriptArgs();

    /**
     * The length is in bits, the same unit as IUserBreakpointLocation.getLengthInBits.
     */
    void setDataLengthInBits(IConnection connection, IExecutionContext executionContext, long lengthInBits)
            throws DebugException;

    /**
     * Boxed so it can be null. setVMID also accepts null.
     */
    @Nullable
    Integer getVMID() throws DebugException;

    void setVMID(IConnection connection, IExecutionContext executionContext, @Nullable Integer vmid)
            throws DebugException;

    boolean isUserModifiable();

    /**
     * Boxed so it can be null. Callers must not unbox it without a check.
     */
    @Nullable
    public Long getCreationTime();

    /**
     * Can be read without DebugException, unlike isEnabled and isTemporary.
     */
    boolean isSkipped();

    void skip(IConnection connection, IExecutionContext context) throws DebugException;

    void unskip(IConnection connection, IExecutionContext context) throws DebugException;

    /**
     * Returns <code>true</code> if this is a temporary breakpoint, otherwise
     * <code>false</code>.
     */
    boolean isTemporary() throws DebugException;

    /**
     * Sets this breakpoint as temporary.
     */
    void setTemporary(IConnection connection, IExecutionContext context) throws DebugException;

    /**
     * sets a breakpoint parameter (like an ignore count).
     *
     * @param connection
     *            the connection the breakpoint is from.
     * @param executionContext
     *            a representing execution context.
     * @param condition
     *            the condition being set.
     */
    void setBreakParameter(IConnection connection, IExecutionContext executionContext,
            IUserBreakpointParameter<?> condition) throws DebugException;

    List<IUserBreakpointParameter<?>> listParameters() throws DebugException;
}
