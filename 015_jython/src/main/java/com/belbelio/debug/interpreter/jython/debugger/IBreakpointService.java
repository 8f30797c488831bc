/*
 * Breakpoint operations for an execution context, where each set method returns an int id that the
 * other methods take to enable, disable, condition, ignore, query or remove that breakpoint.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

import org.python.core.PyBoolean;
import org.python.core.PyInteger;

public interface IBreakpointService {

    /**
     * Overloads take either an address object or a file name with a PyInteger line, and optionally
     * a PyBoolean hardware flag.
     */
    int setBreakpoint(Object address) throws DebugException;

    int setBreakpoint(Object address, PyBoolean hardwareBreakpoint) throws DebugException;

    int setBreakpoint(String fileName, PyInteger lineNumber) throws DebugException;

    int setBreakpoint(String fileName, PyInteger lineNumber, PyBoolean hardwareBreakpoint) throws DebugException;

    /**
     * The temporary variants are the ones ExecutionService.resumeTo uses, and it hands their id
     * back to its caller.
     */
    int setTemporaryBreakpoint(String fileName, PyInteger lineNumber) throws DebugException;

    int setTemporaryBreakpoint(String fileName, PyInteger lineNumber, PyBoolean hardwareBreakpoint) throws DebugException;

    int setTemporaryBreakpoint(Object address) throws DebugException;

    int setTemporaryBreakpoint(Object address, PyBoolean hardwareBreakpoint) throws DebugException;

    void removeBreakpoint(int breakpoint) throws DebugException;

    void enableBreakpoint(int breakpoint) throws DebugException;

    void disableBreakpoint(int breakpoint) throws DebugException;

    boolean isBreakpointEnabled(int breakpoint) throws DebugException;

    /**
     * The count is a plain int, while separate getters report a set count and a current count.
     */
    void ignoreBreakpoint(int breakpoint, int count) throws DebugException;

    int getBreakpointSetIgnoreCount(int breakpoint) throws DebugException;

    int getBreakpointCurrentIgnoreCount(int breakpoint) throws DebugException;

    void setBreakpointCondition(int breakpoint, String condition) throws DebugException;

    String getBreakpointCondition(int breakpoint) throws DebugException;

    boolean isHardwareBreakpoint(int breakpoint) throws DebugException;

    boolean isTemporaryBreakpoint(int breakpoint) throws DebugException;

    void removeBreakpoints() throws DebugException;

    /**
     * Returns a list, so one id can report several addresses.
     */
    List<Address> getBreakpointAddresses(int breakpoint) throws DebugException;

    String getBreakpointLocation(int breakpoint) throws DebugException;

    int[] getBreakpoints() throws DebugException;

    /**
     * Returns ids in the same int form as getBreakpoints.
     */
    int[] getBreakpointsHit() throws DebugException;

}
