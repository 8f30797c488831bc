/*
 * Evaluates expression text with the connection's expression evaluator and wraps each value in an
 * ExpressionResult. All results share one ExpressionLocationFactory. One entry point takes an
 * execution context and asks the connection for its symbol context; the other takes a symbol
 * context directly. Evaluation errors are passed on to the caller as DebugException.
 */
package com.belbelio.debug.core.engine.expressions;

import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expreval.IExpressionResult;
import com.belbelio.debug.core.interfaces.expreval.ISimpleExpressionEvaluator;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * A simple expression evaluator built on the connection's expression evaluator.
 *
 */
public class SimpleExpressionEvaluator implements ISimpleExpressionEvaluator {

    private final IExpressionValueFactory factory;

    private final IConnection connection;

    public SimpleExpressionEvaluator(IConnection connection) {
        this.connection = connection;
        // This one factory is created per evaluator. It is shared by every result returned here
        // and by every result later derived from them.
        this.factory = new ExpressionLocationFactory();
    }

    public IExpressionResult evaluateExpression(IExecutionContext execContext,
            String expression) throws DebugException {

        // The evaluator is fetched from the connection on each call rather than stored.
        IExpressionEvaluator expressionEvaluator = connection.getExpressionEvaluator();

        // The execution context is first mapped to its symbol context by the connection, so both
        // overloads evaluate against a symbol context.
        IExpressionValue result = expressionEvaluator.evaluate(expression,
                connection.getSymbolContext(execContext));

        return new ExpressionResult(result, factory);
    }

    @Override
    public IExpressionResult evaluateExpression(ISymbolContext symbolContext,
            String expression) throws DebugException {

        IExpressionEvaluator expressionEvaluator = connection.getExpressionEvaluator();

        IExpressionValue result = expressionEvaluator.evaluate(expression, symbolContext);

        return new ExpressionResult(result, factory);
    }

}
