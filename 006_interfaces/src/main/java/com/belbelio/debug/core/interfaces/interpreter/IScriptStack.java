package com.belbelio.debug.core.interfaces.interpreter;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.logging.ILogContext;

import java.io.File;

/**
 * The stack of scripts being run, the innermost on top, each with its current line.
 */
public interface IScriptStack
{
    /**
     * Puts a script on top of the stack, at its first line.
     *
     * @param script the script
     */
    void push(IScript script);

    /**
     * Removes the top script and tears down its environment.
     *
     * @throws DebugException if the environment cannot be torn down
     */
    void pop() throws DebugException;

    /**
     * Moves the top script to its next line.
     */
    void incrementLine();

    /**
     * @return the file and line locations of the scripts on the stack, or null
     */
    ILogContext getContext();

    /**
     * @return true if no script is on the stack
     */
    boolean isEmpty();

    /**
     * @param file a script file
     * @return true if the file is on the stack
     */
    boolean hasScript(File file);

    /**
     * @return the top script, or null
     */
    IScript getCurrentScript();

    /**
     * @return the environment of the top script, or the base environment when the stack is empty
     */
    IScriptEnvironment getCurrentEnvironment();
}
