/*
 * Reports the current execution context or makes another one current, leaving subclasses to decide
 * which context kinds count and which messages are shown. Validation first requires at least one
 * active supported context. It then hands the arguments to a sub-command or, when none matches,
 * keeps a single argument as a context expression. Execution evaluates that expression as a C
 * numeric value, looks the context up in the interpreter state and makes it current, so validate
 * must run before execute for the argument to take effect.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.info.InfoThreads;
import com.belbelio.debug.interpreter.ds.commands.stack.StackPrinter;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import java.io.CharArrayWriter;
import java.util.List;

public abstract class SetExecutionContextCommand extends AbstractParentCommand {

    public static final String APPLY = "apply";

    /**
     * Expression taken from a single argument; it stays null with no argument or with two or more,
     * and a null value makes execution report the current context instead of switching.
     */
    private String strSwitchTo = null;

    public SetExecutionContextCommand(ParsedCommand pe, ICommandHandle handle)
            throws DSException {
        super(pe, handle);
    }

    @Override
    public void validate(IConnection connection, DSInternalState state) throws DSException {

        List<Parameter> params = getParameters();

        // Checked before any argument, so a connection whose active contexts are all rejected by
        // isSupportedContext, or whose context list cannot be read, fails even a plain query.
        if (!isCommandSupported(connection)) {
            throw new DSException(getUnsupportedCommandMessage());
        }

        if (params.isEmpty()) {
            validateThisCommand(connection, params);
        }
        else
        {
            try
            {
                // If no sub-command matches, the arguments are taken as this command's own
                // instead, so an argument such as 3 becomes the context expression.
                super.validate(connection, state);
            }
            catch(CommandNotFoundException e)
            {
                // try this pattern to support strange things like "-96"
                // and other numbers that parse as other commands
                // (there is probably a better way to handle this)
                validateThisCommand(connection, params);
                return;
            }

            // Reached only when a sub-command matched, so strSwitchTo stays unset and the
            // sub-command's own checks run.
            getSubCommandToExecute().validate(connection, state);
        }

    }

    @Override
    protected ICommandResult executeThisCommand(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DSException,
            DebugException {

        ICommandResult result = getCommandResult();

        IExecutionContext current = state.getCurrentExecutionContext();

        if (strSwitchTo == null) {
            result.addInfo(getCurrentContextMessage(connection, current, state));
        } else {

            // Resolve the symbolic representation to a numeric value
            IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
            // The expression is resolved in the symbol context of the execution context passed in,
            // so symbols as well as literals can name the context number.
            IExpressionValue value = evaluator.evaluate(strSwitchTo, connection.getSymbolContext(execContext));

            if(!SymbolUtil.isNumbericType(value.getTypeSymbol()))
            {
                throw new InvalidParametersException(Messages.PARAMETER_MUST_BE_NUMERIC.format(strSwitchTo));
            }
            
            // The value is read in the state's current context, not the passed one; the text 3
            // yields 3, which is then looked up among the known contexts.
            long switchTo = value.readTypedAsLong(current);
            
            IExecutionContext target = state.findExecutionContext(switchTo);
            // A context of the wrong kind, such as a core for a thread command, is handled like a
            // missing number: an error is added and the current context is kept.
            boolean found = target != null && isSupportedContext(target);

            if (found) {
                if(!target.equals(current)) {
                    // The current function for the STACK BT will be different
                    // so it's safer to clear the source we last printed, this
                    // allows BT followed by switching contexts
                    state.setLastPrintedSource(null);
                }
                state.setCurrentExecutionContext(target);
                result.addInfo(getCurrentContextMessage(connection, target, state));
            } else {
                result.addError(new DSException(getNoSuchContextMessage(switchTo)));
            }
        }

        return result;
    }

    abstract protected IMessage getCurrentContextMessage();

    abstract protected IMessage getUnsupportedCommandMessage();

    abstract protected IFormattedMessage getNoSuchContextMessage(long number);

    abstract protected boolean isSupportedContext(IExecutionContext context);

    private void validateThisCommand(IConnection connection, List<Parameter> params) {
        switch (params.size()) {
        case 1:
            strSwitchTo = params.get(0).getValue();
            break;
        default:
            break;
        }
    }

    private IFormattedMessage getCurrentContextMessage(IConnection connection, IExecutionContext context, DSInternalState state) throws DebugException
    {
        String contextState = ""; //$NON-NLS-1$

        // Location is added only for a stopped context; a running one gets an empty state string.
        if (connection.isStopped(context))
        {
            String where = getTopStackFrame(connection, state, context);
            contextState = Messages.CONTEXT_STATE.format(InfoThreads.getState(context, connection), where).getLocalisedValue();
        }
        return getCurrentContextMessage().format(context.getDebuggerIdentifier(), context.getIdentifier(), contextState);
    }

    private String getTopStackFrame(IConnection connection, DSInternalState state, IExecutionContext execContext) throws DebugException
    {
        CharArrayWriter caw = new CharArrayWriter();

        //Requesting the top stack frame only
        StackPrinter printer = new StackPrinter();
        printer.setLevelFormat(""); //$NON-NLS-1$
        printer.printStackFrames(connection, state, 1, 1, caw, execContext, false);//Want only the first
        // Only the first printed line is kept, splitting on Unix or Windows line ends; text
        // "A\r\nB" gives "A".
        return caw.toString().split("\r?\n")[0]; //$NON-NLS-1$
    }

    private boolean isCommandSupported(IConnection connection) {

         try {

            for (IExecutionContext context : connection.listActiveExecutionContexts()) {
                if (isSupportedContext(context)) {
                    return true;
                }
            }

        } catch (DebugException e) {
            // Unable to determine any active contexts
            // Treat it as no support.
        }
        return false;
    }
}
