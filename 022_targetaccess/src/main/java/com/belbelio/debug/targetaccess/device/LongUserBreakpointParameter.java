/*
 * Breakpoint parameter that evaluates its expression to a long and stores the result in a
 * breakpoint condition. The expression is evaluated in the symbol context of the given execution
 * context, and an evaluation failure is reported with the expression text.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class LongUserBreakpointParameter extends UserBreakpointParameter<Long> {

    public LongUserBreakpointParameter(BreakpointOption<Long> option, String expression) {
        super(option, expression);
    }

    public void evaluate(IConnection connection, IExecutionContext execContext, IBreakpointCondition<?> particular ) throws DebugException {
        try {            
            IExpressionEvaluator exEvaluator = connection.getExpressionEvaluator();
            ISymbolContext context = connection.getSymbolContext(execContext);
            // The evaluated value is read as a long in execContext and written into particular,
            // which is cast to a condition over Long values.
            long value=exEvaluator.evaluate(getParameterValue(),context).readTypedAsLong(execContext);
           ((IBreakpointCondition<Long>)particular).setValue(value);    
        } catch (DebugException ex) {
            throw new DebugException(Messages.UNABLE_TO_PARSE_EXPRESSION.format(getParameterValue()), ex);
        }
    }

    public void validate(List<PropertyKey<IAddress>> properties) throws DebugException {
        // no validation needed for long parameters
    }
}
