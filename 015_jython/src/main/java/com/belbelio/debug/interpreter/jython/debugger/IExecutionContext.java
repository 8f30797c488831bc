/*
 * Represents one execution context and hands out its per-context services for registers, stack
 * frames, memory, disassembly, images, execution, breakpoints, variables and source.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IExecutionContext {

    String getIdentifier() throws DebugException;

    String getName();

    ExecutionContextKind getKind();

    /**
     * @return true if this is a scheduled context.
     */
    boolean isScheduledContext() throws DebugException;

    @RunOutsideTheEngineThread
    String executeDSCommand(String text) throws DebugException;

    IRegisterService getRegisterService() throws DebugException;

    /**
     * getStackFrames gives the whole sequence and getTopLevelStackFrame a single frame, and each
     * frame links onward through IStackFrame.next.
     */
    IStackFrames getStackFrames() throws DebugException;

    IStackFrame getTopLevelStackFrame() throws DebugException;

    IMemoryService getMemoryService() throws DebugException;

    IDisassembleService getDisassembleService() throws DebugException;

    IImageService getImageService() throws DebugException;

    IExecutionService getExecutionService() throws DebugException;

    IBreakpointService getBreakpointService() throws DebugException;

    /**
     * Reports the state as a String, not as the ExecutionState enum declared below.
     */
    String getState();

    IVariableService getVariableService() throws DebugException;

    ISourceService getSourceService() throws DebugException;

    /**
     * This enumeration type defines possible kinds of execution context.
     */
    public static enum ExecutionContextKind {
        CORE,
        KERNEL_THREAD,
        USER_PROCESS,
        USER_THREAD,
        UNKNOWN
    }

    /**
     * This enumeration type defines possible states of execution context
     */
    public static enum ExecutionState {
        STOPPED,
        RUNNING,
        TERMINATED,
        UNKNOWN
    }

}
