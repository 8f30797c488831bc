package com.belbelio.debug.core.engine.connection.runcontrol;

/**
 * Returned by {@link IExecutionStateController#getExecutionState}.
 * 
 */
public enum RunControlExecutionState
{
    /**
     * The connection state is UNKNOWN if it is not known what state the connection is in.
     * @see IExecutionStateController#waitForStateToChangeTo(IExecutionContext, RunControlExecutionState)
     */
    UNKNOWN,

    /**
     * The execution of the process/context/ threads is suspended. This also covers unknown stops, we could not identify
     * the reason.
     */
    STOPPED,

    /**
     * The execution of the process/context/threads is running.
     */
    RUNNING,

    /**
     * The execution of the process has been suspended due to an operation on the thread/context. Semihosting uses this
     * state to suspend the process whilst an operation is performed on the thread.
     */
    SUSPENDED,

    /**
     * The execution of the process is about to be resumed
     */
    ABOUT_TO_RUN,

    /**
     * The execution of the process is about to be stopped
     */
    ABOUT_TO_STOP,

    /**
     * The execution of the process has been suspended due to an operation on the thread/context and is about to
     * stop
     */
    SUSPENDED_ABOUT_TO_STOP,

    /**
     * The core associated with this process is powered down
     */
    POWERED_DOWN,

    /**
     * The core associated with this process is held in reset
     */
    HELD_IN_RESET,

    /** 
     * The process has terminated
     */
    TERMINATED,

    /**
     * The execution of the process/context/ threads is paused (non-intrusive).
     */
    PAUSED
}
