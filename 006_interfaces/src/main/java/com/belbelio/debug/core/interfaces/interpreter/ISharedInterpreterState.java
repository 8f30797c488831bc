package com.belbelio.debug.core.interfaces.interpreter;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.File;

/**
 * The state that all interpreters of a session share.
 */
public interface ISharedInterpreterState
{
    /**
     * @return true if the session has to quit
     */
    boolean hasToQuit();

    /**
     * Asks the session to quit.
     */
    void setToQuit();

    /**
     * @return true if the current command should be aborted
     */
    boolean hasToStop();

    /**
     * @param stop whether the current command should be aborted
     */
    void setToStop(boolean stop);

    /**
     * @param scriptWhoSetVerbose the script that set verbose, or null to unset it
     */
    void setVerbose(File scriptWhoSetVerbose);

    /**
     * @return the script that set verbose, or null
     */
    File scriptWhoSetVerbose();

    /**
     * @return the script stack
     */
    IScriptStack getScriptStack();

    /**
     * @return the current execution context, or null
     */
    IExecutionContext getCurrentExecutionContext();

    /**
     * @param execContext the new current execution context
     */
    void setCurrentExecutionContext(IExecutionContext execContext);
}
