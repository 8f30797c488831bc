package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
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
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for break-stop-on-X commands. Controller for break-stop-on-X
 * command, which associates a breakpoint with contexts such as core or thread.
 */
public abstract class BreakStopExecutionContextCommand extends AbstractNumberBreakWithParamCommand {
    /** Log. */
    private static final Log LOG = LogFactory.getLog(BreakStopExecutionContextCommand.class);

    /** Evaluator used to evaluate id value */
    private final IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");

    /** Context ids to add to breakpoint */
    private Set<String> contextIdExpressions;

    /**
     * Constructor. Builds a new instance of this command.
     *
     * @param pe the parsed command origin.
     * @param handle the handle to this command.
     *
     * @throws DebugException thrown by superclass.
     */
    public BreakStopExecutionContextCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
        super(pe, handle);
    }

    @Override
    protected ICommandResult consumeBp(IConnection connection, IExecutionContext execContext, DSInternalState state,
                                       IUserBreakpoint ubp) throws DebugException {
        // Fails when the connection has no active context of this command's kind, before any id is
        // evaluated.
        if (!isSupported(connection)) {
            // interpreter cannot process generic error messages.
            throw new DSException(getUnsupportedMessage().format());
        }

        // The contexts to set on the breakpoint
        final List<IExecutionContext> contexts = new ArrayList<IExecutionContext>();

        // Get the set of ids from the expressions passed in
        ISymbolContext context = connection.getSymbolContext(execContext);
        // Duplicate ids collapse, and order of first appearance is kept.
        Set<Integer> contextIds = parseContextIds(context, contextIdExpressions);
        for (Integer id : contextIds) {
            // Get the context for each id (throws an exception when id not
            // valid)
            IExecutionContext c = state.findExecutionContext(id);
            // An unknown id and an id of the wrong kind give the same error. The throw happens
            // before setExecutionContexts, so the breakpoint is left unchanged.
            if (c == null || !isSupportedContext(c)) {
                throw new DSException(getNoSuchContextMessage(id.toString()));
            }

            // Add the context for this interface
            contexts.add(c);
        }

        // Now add any unknown ids, i.e. the ones in the list that are not
        // applicable to this interface
        for (IExecutionContext ctx : ubp.getExecutionContexts()) {
            // Contexts of the other kind already on the breakpoint are carried over. Setting cores
            // therefore keeps any thread restrictions, and vice versa.
            if (!isSupportedContext(ctx)) {
                contexts.add(ctx);
            }
        }

        // Finally, set the contexts on the breakpoint
        if (contexts.size() == 0) {
            // With no ids given and nothing to carry over, null is passed, which removes the
            // context restriction.
            ubp.setExecutionContexts(connection, execContext, null);
        } else {
            ubp.setExecutionContexts(connection, execContext, contexts);
        }

        return result;
    }

    @Override
    protected String consumeParameters() throws DSException {
        List<Parameter> params = getRawParameters();
        if (params.size() < 1) {
            // At least the breakpoint number is required. Context ids are optional, and giving
            // none clears this kind of context.
            IFormattedMessage msg = Messages.BAD_NUMBER_OR_MORE.format(getCommandText(), 1);
            throw new DSException(msg);
        }
        
        String bpExpr = params.get(0).getValue();

        // A LinkedHashSet drops repeated expression text and keeps the order as typed.
        this.contextIdExpressions = new LinkedHashSet<>();
        for (int i = 1; i < params.size(); i++) {
            this.contextIdExpressions.add(params.get(i).getValue());
        }
        return bpExpr;
    }

    /**
     * Allows subclasses to filter the contexts accepted
     * @param context the context under consideration for application to this breakpoint
     * @return true if the context is associated with this breakpoint, false if
     *         an unsupported context
     */
    protected abstract boolean isSupportedContext(IExecutionContext context);

    /**
     * Return a message indicating that no context with the given id can be found
     * @param id the text id that wasn't found
     * @return the message
     */
    protected abstract IFormattedMessage getNoSuchContextMessage(String id);

    /**
     * @return message indicating that the command is unsupported by the
     *         debugger
     */
    protected abstract IMessage getUnsupportedMessage();

    /**
     * Returns true if at least one supported execution context exists.
     * @param connection connection of interest
     * @return true if at least one supported execution context exists.
     */
    private boolean isSupported(IConnection connection) {
        // A failure to list contexts is logged and treated as unsupported, so the caller reports
        // the unsupported message.
        boolean supported = false;
        try {
            for (IExecutionContext context : connection.listActiveExecutionContexts()) {
                if (isSupportedContext(context)) {
                    supported = true;
                    break;
                }
            }
        } catch (DebugException e) {
            LOG.error(e);
        }
        return supported;
    }

    /**
     * Parse a list of ids from the given expressions.
     * @param context context of evaluation
     * @param expressions list of expressions to evaluate
     * @return evaluated ids from each expression
     * @throws DebugException on error evaluating ids
     */
    private Set<Integer> parseContextIds(ISymbolContext context, Set<String> expressions) throws DebugException {
        // Expressions are evaluated in the symbol context's own execution context. Each value is
        // narrowed to int.
        Set<Integer> ids = new LinkedHashSet<>(expressions.size());

        // Parse all ids - bail immediately on error
        for (String expression : expressions) {
            try {
                // Distinct expressions giving the same value, such as "2" and "1+1", yield one id.
                ids.add((int) evaluator.evaluate(expression, context).readTypedAsLong(context.getExecutionContext()));
            } catch (DebugException te) {
                // The first failing expression aborts the whole command, and no context is
                // changed.
                throw new DSException(Messages.INVALID_INT_PARAMETER.format(expression), te);
            }
        }
        return ids;
    }
}
