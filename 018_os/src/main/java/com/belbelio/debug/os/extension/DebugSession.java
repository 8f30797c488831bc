/*
 * Wraps a connection and a symbol context so that an OS provider can evaluate expressions against
 * the target. Each evaluation goes through the connection's simple expression evaluator in the
 * stored symbol context, and debugger failures come back as DebugSessionException. The symbol
 * context is either resolved from the connection for an execution context or passed in directly,
 * in which case no execution context is kept.
 */
package com.belbelio.debug.os.extension;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.extension.target.ITargetInformation;
import com.belbelio.debug.os.extension.expressions.ExpressionResultAdapter;
import com.belbelio.debug.os.extension.target.TargetInformation;

public class DebugSession implements IDebugSession {

    private final IConnection connection;
    private final IExecutionContext execContext;
    private final ISymbolContext symbolContext;

    public DebugSession(IConnection connection, IExecutionContext execContext) throws DebugException {
        this.connection = connection;
        this.execContext = execContext;

        // Resolving the context can throw DebugException, so construction fails instead of
        // producing a session without a symbol context.
        this.symbolContext = connection.getSymbolContext(execContext);
    }

    public DebugSession(IConnection connection, ISymbolContext context) {
        this.connection = connection;
        // Sessions built this way return null from getExecutionContext.
        this.execContext = null;

        this.symbolContext = context;
    }

    @Override
    public IExpressionResult evaluateExpression(String expression) throws DebugSessionException {
        try {
            return new ExpressionResultAdapter(connection.
                    getSimpleExpressionEvaluator().evaluateExpression(symbolContext, expression));
        } catch (DebugException ex) {
            throw new DebugSessionException(ex);
        }
    }

    public IConnection getConnection() {
        return connection;
    }

    public IExecutionContext getExecutionContext() {
        return execContext;
    }

    @Override
    public boolean symbolExists(String symbol) {
        // Attempt to evaluate the symbol.. if it succeeds return true
        try {
            // The result is discarded; only whether evaluation throws matters, so a DebugException
            // of any cause reports the symbol as absent.
            connection.getSimpleExpressionEvaluator().evaluateExpression(symbolContext, symbol);
            return true;
        } catch (DebugException e) {
            return false;
        }
    }

    @Override
    public ITargetInformation getTargetInformation() {
        // A new TargetInformation is built on every call.
        return new TargetInformation(connection);
    }

}
