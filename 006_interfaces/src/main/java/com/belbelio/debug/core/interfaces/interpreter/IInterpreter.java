package com.belbelio.debug.core.interfaces.interpreter;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * An interpreter of one scripting language.
 *
 * @param <C> the commands of the interpreter
 */
public interface IInterpreter<C extends ICommand<?>>
{
    /**
     * @return the language of the interpreter
     */
    ScriptingLanguage getLanguage();

    /**
     * @param script a script file
     * @return true if the interpreter runs scripts like this one
     */
    boolean canHandleScript(File script);

    /**
     * @return true once the interpreter is initialised
     */
    boolean isInitialised();

    /**
     * Initialises the interpreter with its own script stack.
     *
     * @param connection the connection
     * @param connProps the connection properties
     * @throws DebugException if the interpreter cannot be initialised
     */
    void initialise(IConnection connection, ConnectionProperties connProps) throws DebugException;

    /**
     * Initialises the interpreter with a shared script stack.
     *
     * @param connection the connection
     * @param connProps the connection properties
     * @param scriptStack the script stack
     * @throws DebugException if the interpreter cannot be initialised
     */
    void initialise(IConnection connection, ConnectionProperties connProps, IScriptStack scriptStack) throws DebugException;

    /**
     * Ends the session of the interpreter.
     *
     * @throws DebugException if the interpreter cannot be terminated
     */
    void terminate() throws DebugException;

    /**
     * Executes one line.
     *
     * @param line the line
     * @param execContext the execution context, or null for the current one
     * @param notifyListenersOnError whether errors go to the listeners
     * @return the result of the line
     * @throws DebugException if the line fails
     */
    ICommandResult executeLine(String line, IExecutionContext execContext, boolean notifyListenersOnError) throws DebugException;

    /**
     * Executes a script without arguments.
     *
     * @param scriptFile the script
     * @param execContext the execution context, or null for the current one
     * @param stack whether the script is run as a nested script
     * @throws DebugException if the script fails
     * @throws IOException if the script cannot be read
     */
    void executeScript(File scriptFile, IExecutionContext execContext, boolean stack) throws DebugException, IOException;

    /**
     * Executes a script.
     *
     * @param scriptFile the script
     * @param execContext the execution context, or null for the current one
     * @param stack whether the script is run as a nested script
     * @param args the arguments of the script
     * @throws DebugException if the script fails
     * @throws IOException if the script cannot be read
     */
    void executeScript(File scriptFile, IExecutionContext execContext, boolean stack, List<String> args) throws DebugException, IOException;

    /**
     * @param l listener to add
     * @return whether it was added
     */
    boolean addListener(IInterpreterListener l);

    /**
     * @param l listener to remove
     */
    void removeListener(IInterpreterListener l);

    /**
     * @return true if the session has to quit
     */
    boolean hasToQuit();

    /**
     * @return true if no error occurred during the session
     */
    boolean sessionErrorFree();

    /**
     * @return the state shared between interpreters
     */
    ISharedInterpreterState getSharedState();

    /**
     * @return the names of the commands of the interpreter
     */
    Set<String> getCommandList();

    /**
     * @return the supplier of the prompt for typed commands
     */
    IPromptSupplier getPromptSupplier();
}
