/*
 * Wraps an expression's raw bytes and bit size as a Value whose signedness comes from the
 * expression's type symbol, and keeps the expression so toJSON can render it as JSON within the
 * expression's own execution context.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.output.OutputFormatter;

import org.python.core.PyString;

/**
 * A {@link com.belbelio.debug.interpreter.jython.debugger.Value} that represents the value of an expression.
 * 
 */
public class VariableValue extends Value 
{
    private IExpressionValue expressionValue;

    /**
     * The expression must be non-null, since its type symbol is read before anything is stored.
     */
    VariableValue(byte[] value, int size, IExpressionValue ev) throws DebugException
    {
        super(value, size, ev.getTypeSymbol());
        this.expressionValue = ev;
    }

    public PyString toJSON() throws DebugException
    {
        return new PyString(OutputFormatter.create(OutputFormatter.Kind.JSON).format(expressionValue.getSymbolContext().getExecutionContext(), expressionValue, null));
    }
    
    
    
}
