package com.belbelio.debug.interpreter.ds.commands.conditional;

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

/**
 * The IF command.
 *
 *
 */
public class IfCommand extends FlowControlCommand
{
    /**
     * Built by validate from the raw parameters, and empty when there are none.
     */
    protected String expr;

    public IfCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext executionContext, DSInternalState state)
            throws DebugException
    {
        ICommandResult result = getCommandResult();

        // An empty condition is reported in the result instead of being thrown. The depth and
        // buffer are left unchanged.
        if (expr == null || expr.length() == 0)
        {
            result.addError(new DSException(getNoParamError().format()));
        }
        else
        {
            DSScopeState scopeState = state.getCurrentScopeState();
            if (scopeState.getScopeDepth() != 0)
            {
                // not at scope level zero, so already inside an 'if'
                // so just copy the command for execution later
                scopeState.addCommand(this.getCanonicalText());
            }
            else
            {
                // first 'if' in a scope block
                scopeState.setEndAction(getEndAction());
            }

            // The depth rises for nested IFs too, so each needs its own END. For example, IF a, IF
            // b, END, END gives depths 1, 2, 1, 0.
            scopeState.updateScope(1);
        }

        return result;
    }

    /**
     * Sub-classes can override this to specify their own end action for when the interpreter next
     * reaches scope level zero. Must not be {@code null}.
     * @return ScopeEndAction {@code Non-null}.
     */
    protected ScopeEndAction getEndAction()
    {
        // The default IF scope ending action is just to test the expression and run the body if it
        // is true
        return new IfEndAction(expr);
    }

    /**
     * Returns error message string to be used if the IF expression is empty.
     */
    protected Messages getNoParamError()
    {
        return Messages.NO_PARAM_TO_IF;
    }

    @Override
    public void validate(IConnection context, DSInternalState state) throws DSException
    {
        // Parameters are rejoined with single spaces in their quoted form, so quoted text in the
        // condition reaches the evaluator intact.
        StringBuilder b = new StringBuilder();
        String separator = "";
        for (Parameter p : getRawParameters())
        {
            b.append(separator);
            b.append(p.getQuotedValue());
            separator = " ";
        }

        expr = b.toString();
    }
}
