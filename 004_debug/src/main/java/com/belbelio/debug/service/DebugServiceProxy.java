/*
 * Gives outside wrappers direct access to one debug service and its interpreter, command logger
 * and error listener. Most methods forward to one of these. getFileName and setEscapesInFilenames
 * add logic: the first picks a quoting style for a filename, and the second switches the
 * interpreter's escapes-in-filenames setting to match that style.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.DSInterpreter;

/**
 * Data access class for use by external service wrappers.
 */
public class DebugServiceProxy implements IDebugServiceProvider {
    private final CommandLogger logger;
    private final IDebugService service;
    private final DSInterpreter interpreter;
    private final DebugService.ThreadSafeListener listener;

    public DebugServiceProxy(IDebugService service, DSInterpreter interpreter, CommandLogger logger, DebugService.ThreadSafeListener listener) {
        this.service = service;
        this.interpreter = interpreter;
        this.logger = logger;
        this.listener = listener;
    }

    public void execute(final String command) throws DebugException {
        service.execute(command);
    }

    public IConnection getConnection() throws DSException {
        return interpreter.getConnection();
    }

    /**
     * Looks up the interpreter's current execution context, then asks the same state for that
     * context's symbol context.
     */
    public ISymbolContext getSymbolContext() throws DebugException {
        DSInternalState state = interpreter.getState();
        IExecutionContext execContext = state.getCurrentExecutionContext();
        return state.getSymbolContext(execContext);
    }

    public IInstructionSet setInstructionSet(IInstructionSet instructionSet) throws DebugException {
        return service.setInstructionSet(instructionSet);
    }

    public void log(String command) {
        logger.log(command);
    }

    public IDebugService getService() {
        return service;
    }

    public DSInternalState getInterpreterState() {
        return interpreter.getState();
    }

    /**
     * Runs the line on the interpreter directly rather than through the service.
     */
    public void executeAndHandleErrors(String fullCmd) {
        interpreter.executeLine(fullCmd, null, true);
    }

    public void rethrowException() throws DebugException {
        listener.rethrowException();
    }

    public String getFileName(String rawString) throws DebugException {
        String result;

        // The quoting style depends on whether the name holds a double quote. The interpreter
        // setting is switched first, so the interpreter reads the returned string under the
        // matching mode.
        if (rawString.indexOf('"') > -1) {

            // Set "set escapes-in-filenames true" so we handle any
            // white space in the filename

            setEscapesInFilenames(true);

            // Each double quote becomes backslash-quote and each space becomes backslash-space, so
            // a"b c becomes a\"b\ c.
            result = rawString.replaceAll("\"", "\\\\\"").replaceAll(" ", "\\\\ ");
        } else {

            // Set "set escapes-in-filenames false" (backwards compatible mode)

            setEscapesInFilenames(false);

            // Wraps the name in double quotes unchanged, so my file becomes "my file".
            result = '"' + rawString + '"';
        }

        return result;
    }

    public void setEscapesInFilenames(final boolean escapesInFilenames) throws DebugException {
        DSInternalState state = interpreter.getState();

        // The command is sent only when the setting differs, so repeated calls with the same value
        // issue no command.
        if (state.isEscapesInFilenames() != escapesInFilenames) {
            String arg = escapesInFilenames ? "true" : "false";

            // Goes through the service's execute, not the interpreter directly.
            execute("set escapes-in-filenames " + arg);
        }
    }

    public boolean isEscapesInFileNames() throws DebugException {
        DSInternalState state = interpreter.getState();

        return state.isEscapesInFilenames();
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.service.IDebugServiceProvider#getDebugService()
     */
    @Override
    public IDebugService getDebugService() {
        return service;
    }

    /**
     * @return the logger
     */
    public CommandLogger getLogger() {
        return logger;
    }
}
