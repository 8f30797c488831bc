/*
 * Attaches a command script, with optional arguments, to a user breakpoint picked by number.
 * consumeParameters splits the raw parameters. It stores the file name and the arguments in fields
 * and returns only the breakpoint expression to the base class. consumeBp relies on those fields:
 * it checks that the file can be read, then writes the script and the arguments onto the
 * breakpoint.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controller for the command which associates a breakpoint with a command
 * script.
 * <p>
 * <em>This class is not thread safe.</em>
 * </p>
 */
public class BreakScriptCommand extends AbstractNumberBreakWithParamCommand {
    
    /**
     * Script path as the user typed it; it is an empty string when only the breakpoint was given.
     */
    private String filename;
    /**
     * Parameters after the file name; this stays null unless at least three parameters were given.
     */
    private List<String> arguments;
    
    /**
     * Constructor. Builds a new instance of this command.
     *
     * @param pe the parsed command origin.
     * @param handle the handle to this command.
     */
    public BreakScriptCommand(ParsedCommand pe, ICommandHandle handle) {
        super(pe, handle);
    }
    
    @Override
    protected ICommandResult consumeBp(IConnection connection, IExecutionContext execContext, DSInternalState state,
                                       IUserBreakpoint ubp) throws DebugException {
        ICommandResult result = getCommandResult();
        
        // The path is resolved through the interpreter state only for this readability check.
        File file = state.parsePath(filename);
        if (!file.exists() || !file.canRead()) {
            IFormattedMessage msg = Messages.NO_FILE_OR_DIR.format(this.filename);
            throw new DSException(msg);
        }
        
        // The breakpoint receives the name as typed, not the resolved File.
        ubp.setScript(connection, this.filename);
        // When no arguments were given, setScriptArgs is not called at all.
        if (this.arguments != null) {
            // The breakpoint is handed a read-only view over this command's own list.
            ubp.setScriptArgs(connection, Collections.unmodifiableList(this.arguments));
        }

        return result;
    }

    @Override
    protected String consumeParameters() throws DSException {
        List<Parameter> params = getRawParameters();
        if (params.size() < 1) {
            throw new DSException(Messages.TOO_FEW_PARAMETERS);
        }
        
        // Every successful path returns this expression, which the base class uses to find the
        // breakpoint.
        String bpExpr = params.get(0).getValue();
        
        if (params.size() == 1) {
            this.filename = "";
            return bpExpr;
        }
        
        this.filename = params.get(1).getValue();
        
        if (params.size() <= 2) {
            return bpExpr;
        }
        
        // For example, the parameters 2 run.ds a b give breakpoint expression 2, file run.ds and
        // arguments [a, b]. The list is sized to the parameter count minus the two already
        // consumed.
        this.arguments = new ArrayList<>(params.size() - 2);
        for (Parameter param : params.subList(2, params.size())) {
            this.arguments.add(param.getValue());
        }
        
        return bpExpr;
    }
}
