/*
 * Sets or clears the VMID of a user breakpoint picked by number. consumeParameters accepts one or
 * two parameters. It keeps the optional second one as a VMID expression and returns the first as
 * the breakpoint expression. consumeBp then evaluates that expression in the current symbol
 * context and passes the result to the breakpoint, or null when no expression was given.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * Controller for break-stop-on-vmid command.
 */
public class BreakStopOnVMIDCommand extends AbstractNumberBreakWithParamCommand {
    
    /**
     * Null unless a second parameter was given; in that case the breakpoint's VMID is set to null.
     */
    private String vmidExpression;
    
    /**
     * Constructor. Builds a new instance of this command.
     *
     * @param pe the parsed command origin.
     * @param handle the handle to this command.
     *
     * @throws DebugException thrown by superclass.
     */
    public BreakStopOnVMIDCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
        super(pe, handle);
    }
    
    @Override
    protected ICommandResult consumeBp(IConnection connection, IExecutionContext execContext, DSInternalState state,
                                       IUserBreakpoint ubp) throws DebugException {
        ICommandResult result = getCommandResult();
        
        Integer vmid;
        if (this.vmidExpression == null) {
            vmid = null;
        } else {
            IExpressionEvaluator evaluator = connection.getExpressionEvaluator();
            ISymbolContext symbolContext = connection.getSymbolContext(execContext);
            // Evaluation errors propagate out of this method, and the long result is narrowed to
            // int by the cast.
            vmid = (int) evaluator.evaluate(this.vmidExpression, symbolContext).readTypedAsLong(execContext);
        }

        // A failure reported by the breakpoint is added to the result rather than thrown, so the
        // command still returns its result.
        try {
            ubp.setVMID(connection, execContext, vmid);
        } catch (DebugException ex) {
            result.addError(ex);
        }

        return result;
    }
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    @Override
    protected String consumeParameters() throws DSException {
        List<Parameter> params = getRawParameters();
        // Case order matters here. The default sits before case 2, so any count above two is
        // rejected with an expected count of 2. Case 2 stores the VMID expression and falls
        // through into case 1, which returns the breakpoint expression. For example, 3 x returns 3
        // with VMID expression x, while 3 a b fails.
        switch (params.size()) {
        case 0: {
            throw new DSException(Messages.BAD_NUMBER_OR_MORE.format(getCommandText(), 1));
        }
        default: {
            throw new DSException(Messages.BAD_NUMBER_OF_ARGS.format(getCommandText(), 2));
        }
        case 2: {
            this.vmidExpression = params.get(1).getValue();
        } /* else fall-through */
        case 1: {
            return params.get(0).getValue();
        }
        }
    }

}
