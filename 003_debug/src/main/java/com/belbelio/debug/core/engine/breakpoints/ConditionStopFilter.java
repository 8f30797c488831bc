/*
 * Decides whether a breakpoint hit should halt the target by evaluating a stored condition as a C
 * expression against the symbols of the hit's execution context. A nonzero result stops and zero
 * lets execution continue. A null or empty condition stops on every hit. An evaluation error is
 * logged with the user breakpoint's ID property and also stops, so a condition that cannot be
 * evaluated never hides a hit.
 */
package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IConditionalBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.LogFactory;

/**
 * Filter to support breakpoint conditions.
 *
 */
public class ConditionStopFilter implements IConditionalBreakpointStopFilter
{
    /**
     * Fixed at construction and returned by getCondition; null or empty means every hit stops.
     */
    private final String bpCond;

    /**
     * Read only on the error path, to put the breakpoint's ID property into the logged message.
     */
    private IUserBreakpoint ubp;

    /**
     * Constructor for the condition stop filter.
     * @param ubp the associated breakpoint
     * @param condition the condition to evaluate at hit-time
     */
    public ConditionStopFilter(IUserBreakpoint ubp, String condition)
    {
        bpCond = condition;
        this.ubp = ubp;
    }

    @Override
    public boolean shouldStop(IConnection connection, IExecutionContext execContext, IBreakpoint bp)
                    throws DebugException
    {
        boolean stop;

        if (bpCond != null && !bpCond.isEmpty())
        {
            try
            {
                // A new evaluator for the "C" language is created on each hit, and the condition
                // is resolved against the symbols visible in this execution context.
                IExpressionEvaluator eval = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$
                IExpressionValue val = eval.evaluate(bpCond, connection.getSymbolContext(execContext));
                // C truth rules apply to the result read as a long: "x > 3" with x = 5 gives 1 and
                // stops, while with x = 2 it gives 0 and the target runs on.
                stop = val.readTypedAsLong(execContext) != 0;
            }
            catch (DebugException de)
            {
                Integer id = ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);

                LogFactory.getLog(getClass()).error(new DebugException(Messages.BREAKPOINT_CONDITION_EVALUATION_FAILED.format(bpCond, id.toString()), de));

                // Stopping on failure shows the user the hit instead of running past a condition
                // that could not be evaluated.
                stop = true;
            }
        }
        else
        {
            stop = true;
        }

        return stop;
    }

    @Override
    public boolean hasSideEffects()
    {
        // Reported as true for every condition, even an empty one that is never evaluated.
        return true;
    }

    @Override
    public String getCondition()
    {
        return bpCond;
    }

    @Override
    public boolean isTransient()
    {
        // not a temporary stop filter
        return false;
    }

}
