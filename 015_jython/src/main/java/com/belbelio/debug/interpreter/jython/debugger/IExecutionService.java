/*
 * Execution control for one context: run state queries, resume and resume-to-location, stepping by
 * instruction or source line, stop, waiting, reset and access to the execution address.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import org.python.core.PyBoolean;
import org.python.core.PyInteger;

public interface IExecutionService {

    public boolean isRunning() throws DebugException;

    public boolean isStopped() throws DebugException;

    public void resume() throws DebugException;

    /**
     * Each resumeTo returns the id of the temporary breakpoint it set, which IBreakpointService
     * methods accept.
     */
    public int resumeTo(Object address) throws DebugException;

    public int resumeTo(Object address, PyBoolean hardwareBreakpoint) throws DebugException;

    public int resumeTo(String fileName, PyInteger lineNumber) throws DebugException;

    public int resumeTo(String fileName, PyInteger lineNumber, PyBoolean hardwareBreakpoint) throws DebugException;

    /**
     * Takes milliseconds. In ExecutionService, 0 means no limit and a negative value throws.
     */
    @RunOutsideTheEngineThread
    public void waitForStop(int milliseconds) throws DebugException;

    @RunOutsideTheEngineThread
    public void waitForStop() throws DebugException;

    public void stop() throws DebugException;

    public void stepInstructions(int instructions) throws DebugException;

    public void stepInstruction() throws DebugException;

    public void stepSourceLine() throws DebugException;

    public void stepSourceLines(int lines) throws DebugException;

    public void stepOverInstruction() throws DebugException;

    public void stepOverInstructions(int instructions) throws DebugException;

    public void stepOverSourceLine() throws DebugException;

    public void stepOverSourceLines(int lines) throws DebugException;

    public void stepOut() throws DebugException;

    public void resetTarget() throws DebugException;

    /**
     * Returns Address, while setExecutionAddress accepts any Object, which the implementation
     * parses.
     */
    public Address getExecutionAddress() throws DebugException;

    public void setExecutionAddress(Object address) throws DebugException;

    /**
     * Returns the entry point it applied.
     */
    public Address setExecutionAddressToEntryPoint() throws DebugException;

}
