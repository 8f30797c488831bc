package com.belbelio.debug.interpreters;

import com.belbelio.debug.core.interfaces.interpreter.IScriptStack;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;

/**
 *
 * The interpreter state shared between interpreters.
 *
 */
public class InterpreterRegistryState implements ISharedInterpreterState
{
    /**
     * Used only to trace changes of the current execution context at debug level.
     */
    Log log = LogFactory.getLog(InterpreterRegistryState.class);

    /**
     * The script stack.
     */
    private IScriptStack scriptStack = new ScriptStack();

    /**
     * A boolean which indicates if the session has to quit.
     */
    private boolean quit = false;

    /**
     * A boolean which indicates if the current command should be aborted.
     */
    private volatile boolean stop = false;

    /**
     * The location of the file which set verbose.
     */
    private File verboseFile;

    /**
     * The current ExecutionContext.
     */
    private IExecutionContext execContext;

    /**
     * Check whether the session has to quit.
     *
     * @return True if the session has to quit.
     */
    @Override
    public boolean hasToQuit()
    {
        return this.quit;
    }

    /**
     * Set the quit status to true.
     */
    public void setToQuit()
    {
        // This is one-way: nothing in this class clears quit again.
        this.quit = true;
    }

    /**
     * Check whether the current command should be aborted.
     *
     * @return True if the current command should be aborted.
     */
    @Override
    public boolean hasToStop()
    {
        // stop is volatile, so a value set from another thread is seen by the code polling this.
        return this.stop;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState#setToStop(boolean)
     */
    @Override
    public void setToStop(boolean stop)
    {
        // Unlike quit, stop can be set back to false.
        this.stop = stop;
    }

    /**
     * Get the file which set verbose.
     *
     * @return The file which set verbose.
     */
    public File scriptWhoSetVerbose()
    {
        return this.verboseFile;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState#setVerbose(java.io.File)
     */
    @Override
    public void setVerbose(File scriptWhoSetVerbose)
    {
        this.verboseFile = scriptWhoSetVerbose;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState#getScriptStack()
     */
    @Override
    public IScriptStack getScriptStack()
    {
        return scriptStack;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState#getCurrentExecutionContext()
     */
    @Override
    public IExecutionContext getCurrentExecutionContext(){
        return this.execContext;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState#setCurrentExecutionContext(com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext)
     */
    @Override
    public void setCurrentExecutionContext(final IExecutionContext execContext){
        // The guard avoids building the message string when debug logging is off.
        if(log.isDebugEnabled()){
            log.debug("Setting current exec context: " + execContext);
        }
        // Null is accepted; the registry stores null when no active contexts exist.
        this.execContext = execContext;
    }
}
