package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.breakpoints.Breakpoint;
import com.belbelio.debug.service.breakpoints.BreakpointLocation;
import com.belbelio.debug.service.breakpoints.BreakpointProperties;

import java.util.List;

/**
 * The DS debug service breakpoint service,
 * <br> which provide functionality for breakpoints.
 */
public interface IBreakpointService extends IDebugServiceProvider {

    /**
     * Add a breakpoint at the specified address.
     *
     * @param instructionSet  the architecture instruction set
     * @param breakpoint      the breakpoint address
     * @param hard            true for a hardware breakpoint
     * @return the newly added breakpoint.
     * @throws DebugException
     */
    Breakpoint addBreakpoint(IInstructionSet instructionSet, IAddress breakpoint, boolean hard) throws DebugException;

    /**
     * Add a breakpoint at the specified source location.
     *
     * @param instructionSet  the architecture instruction set
     * @param location        the breakpoint location
     * @param hard            true for a hardware breakpoint
     * @return the newly added breakpoint.
     * @throws DebugException
     */
    Breakpoint addBreakpoint(IInstructionSet instructionSet, ISourceLocation location, boolean hard) throws DebugException;

    /**
     * Add a breakpoint at the specified address expression.
     *
     * @param instructionSet  the architecture instruction set to use
     * @param breakpoint      an expression representing the breakpoint address
     * @param hasnp           true for a hardware breakpoint
     * @return the newly added breakpoint.
     * @throws DebugException
     */
    Breakpoint addBreakpoint(IInstructionSet instructionSet, String breakpoint, boolean hasnp) throws DebugException;

    /**
     * Set the breakpoint properties.
     *
     * @param breakpoint  the breakpoint
     * @param properties  the breakpoint properties
     * @throws DebugException
     */
    void setBreakpointProperties(Breakpoint breakpoint, BreakpointProperties properties) throws DebugException;

    /**
     * The low level create breakpoint method with full control of all optional parameters.
     *
     * @throws IllegalArgumentException thrown for invalid combination of arguments
     */
    Breakpoint addBreakpoint(BreakpointProperties props) throws IllegalArgumentException, DebugException;

    /**
     * Get the breakpoint properties.
     *
     * @param breakpoint  the breakpoint
     * @throws DebugException
     */
    BreakpointProperties getBreakpointProperties(Breakpoint breakpoint) throws DebugException;

    /**
     * Add a hardware breakpoint at the specified address.
     *
     * @param breakpoint   the breakpoint address
     * @param usehardware  true for a hardware breakpoint
     * @return the newly added breakpoint.
     * @throws DebugException
     */
    Breakpoint addHardwareBreakpoint(IAddress breakpoint, boolean usehardware) throws DebugException;

    /**
     * Add a hardware breakpoint at the specified source location.
     *
     * @param breakpoint   the breakpoint location
     * @param usehardware  true for a hardware breakpoint
     * @return the newly added breakpoint.
     * @throws DebugException
     */
    Breakpoint addHardwareBreakpoint(ISourceLocation breakpoint, boolean usehardware) throws DebugException;

    /**
     * Add a hardware breakpoint at the specified address expression.
     *
     * @param breakpoint  an expression representing the breakpoint address
     * @param hasnp       true for a hardware breakpoint
     * @return the newly added breakpoint.
     * @throws DebugException
     */
    Breakpoint addHardwareBreakpoint(String breakpoint, boolean hasnp) throws DebugException;

    /**
     * Add a breakpoint at the supplied source location (remove if it already exists).
     *
     * @param instructionSet  the architecture instruction set to use
     * @param location        the breakpoint location
     * @return the added breakpoint or null if a breakpoint was removed
     * @throws DebugException
     */
    Breakpoint toggleBreakpoint(IInstructionSet instructionSet, ISourceLocation location)
            throws BreakpointResolutionException, DebugException;

    /**
     * Add a breakpoint at the supplied address (remove if it already exists).
     *
     * @param instructionSet  the architecture instruction set to use
     * @param breakpoint      the breakpoint address
     * @return the added breakpoint or null if a breakpoint was removed
     * @throws DebugException
     */
    Breakpoint toggleBreakpoint(IInstructionSet instructionSet, IAddress breakpoint) throws DebugException;

    /**
     * Toggle a breakpoint at the given source location.
     *
     * @param instructionSet  the architecture instruction set to use
     * @param filename        the source file name
     * @param linenum         the source line number
     * @return         the added breakpoint or null if a breakpoint was removed
     * @throws DebugException
     */
    Breakpoint toggleBreakpoint(IInstructionSet instructionSet, String filename, String linenum) throws DebugException;

    /**
     * Add a hardware breakpoint at the supplied source location
     * (remove if it already exists).
     *
     * @param location  the breakpoint location
     * @return the added breakpoint or null if a breakpoint was removed
     * @throws DebugException
     */
    Breakpoint toggleHardwareBreakpoint(ISourceLocation location) throws BreakpointResolutionException, DebugException;

    /**
     * Add a hardware breakpoint at the supplied address (remove if it already exists).
     *
     * @param breakpoint  the breakpoint address
     * @return the added breakpoint or null if a breakpoint was removed
     * @throws DebugException
     */
    Breakpoint toggleHardwareBreakpoint(IAddress breakpoint) throws BreakpointResolutionException, DebugException;

    /**
     * It's similar to the toggleBreakpoint method but forcing hardware.
     *
     * @param instructionSet  the architecture instruction set to use
     * @param filename        the source file name
     * @param linenum         the source line number
     * @return The added breakpoint or null if a breakpoint was removed
     * @throws DebugException
     */
    Breakpoint toggleHardwareBreakpoint(IInstructionSet instructionSet, String filename, String linenum)
            throws DebugException;

    /**
     * Get the list of breakpoints.
     *
     * @return the breakpoint list
     * @throws DebugException
     */
    List<Breakpoint> listBreakpoints() throws DebugException;

    /**
     * Remove the specified breakpoint.
     *
     * @param breakpoint  the breakpoint to remove
     * @throws DebugException
     */
    void removeBreakpoint(Breakpoint breakpoint) throws DebugException;

    /**
     * Remove all breakpoints.
     *
     * @throws DebugException
     */
    void removeAllBreakpoints() throws DebugException;

    /**
     * Enable a breakpoint.
     * @param breakpoint  the breakpoint to enable
     * @param location   the specific location to enable
     * @throws DebugException
     */
    void enableBreakpoint(Breakpoint breakpoint, BreakpointLocation location) throws DebugException;

    /**
     * Disable a breakpoint.
     * @param breakpoint  the breakpoint to disable
     * @param location   the specific location to disable
     * @throws DebugException
     */
    void disableBreakpoint(Breakpoint breakpoint, BreakpointLocation location) throws DebugException;

    /**
     * Re-resolve the breakpoint.
     * @param breakpoint  the breakpoint to resolve
     * @throws DebugException
     */
    void resolveBreakpoint(Breakpoint breakpoint) throws DebugException;

    /**
     * Set the ignore count of a breakpoint.
     *
     * @param breakpoint    the breakpoint to set the ignore count of
     * @param ignorenumber  the new ignore count
     * @throws DebugException
     */
    void ignoreBreakpoint(Breakpoint breakpoint, int ignorenumber) throws DebugException;

    /**
     * Set a breakpoint condition.
     *
     * @param breakpoint  the breakpoint to set the condition on
     * @param condition   the new condition
     * @throws DebugException
     */
    void setBreakpointCondition(Breakpoint breakpoint, String condition) throws DebugException;

    /**
     * Set a breakpoint script.
     *
     * @param breakpoint  the breakpoint to set the script on
     * @param script      the new script
     * @throws DebugException
     */
    void setBreakpointScript(Breakpoint breakpoint, String script) throws DebugException;

    /**
     * Disable all breakpoints.
     * @throws DebugException
     */
    void disableBreakpointsGlobally() throws DebugException;

    /**
     * Enable all breakpoints.
     * @throws DebugException
     */
    void enableBreakpointsGlobally() throws DebugException;

    /**
     * Get the breakpoint expression that would be used
     * to stop execution at the given address.
     * Note that this returns an expression built from symbols
     * if available, so may not match the internal address-based version
     * of the expression.
     *
     * @param address  the address to use
     * @return the breakpoint expression
     */
    String getBreakExpr(IAddress address);

    /**
     * Get the breakpoint expression that would be used
     * to stop execution at the given source location.
     * Note that this returns an expression built from symbols
     * if available, so may not match the internal address-based version
     * of the expression.
     *
     * @param location  the source location to use
     * @return the breakpoint expression
     * @throws DebugException
     */
    String getBreakExpr(ISourceLocation location) throws DebugException;

    /**
     * Modify which threads the breakpoint is active for.
     *
     * @param breakpoint        the breakpoint to change
     * @param stoponthreadlist  the list of threads to stop for
     * @throws DebugException
     */
    void setStopOnThreads(Breakpoint breakpoint, List<IExecutionContext> stoponthreadlist) throws DebugException;

    /**
     * Modify which virtual machine the breakpoint is active for.
     *
     * @param breakpoint        the breakpoint to change
     * @param stoponvmid        the virtual machine ID
     * @throws DebugException
     */
    void setStopOnVMID(Breakpoint breakpoint, Integer stoponvmid) throws DebugException;

    /**
     * Set whether the breakpoint is silent.
     *
     * @param breakpoint            the breakpoint to change
     * @param silence               true if it should be silent
     * @throws DebugException
     */
    void setSilenceBreakpoint(Breakpoint breakpoint, boolean silence) throws DebugException;
}
