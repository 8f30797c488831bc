package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.ds.DSInterpreter;

import java.util.List;

/**
 * Base class for the performScopeEndAction used by IF and WHILE which has to evaluate as expression.
 *
 */
public abstract class ConditionalEndAction implements ScopeEndAction
{
    protected final String expr;

    public ConditionalEndAction(String expr)
    {
        this.expr = expr;
    }

    /**
     * Evaluates expr as a C expression in the given symbol context. Any non-zero value read as a
     * long counts as true, so 0 is false and -1 or 2 are true. Evaluation failures propagate as
     * DebugException.
     */
    protected boolean executeBody(ISymbolContext symbolContext) throws DebugException
    {
        IExpressionEvaluator evaluator =
                ExpressionEvaluatorFactory.createExpressionEvaluator("C");
        IExpressionValue val = evaluator.evaluate(expr, symbolContext);
        long longVal = val.readTypedAsLong(symbolContext.getExecutionContext());
        if (longVal != 0)
            return true;
        return false;
    }

    @Override
    public void handleConditionalActionException(
            ConditionalActionException ce, DSInterpreter interpreter) throws ConditionalActionException
    {
        // By default the action is not interested in this, so re-throw it
        throw ce;
    }

    /**
     * Returns a {@link DebugException} for the (optional) first error in the {@link ICommandResult}, or {@code null}
     * if there are no errors.
     */
    protected DebugException getException(ICommandResult result)
    {
        DebugException error = null;
        if (result.hasErrors())
        {
            // Only the first error is reported and later ones are dropped. If hasErrors is true
            // but the list is empty, null is still returned.
            List<ICommandMessage> errors = result.getErrors();
            if (!errors.isEmpty())
            {
                error = errors.get(0).getException();
            }
        }

        return error;
    }
}
