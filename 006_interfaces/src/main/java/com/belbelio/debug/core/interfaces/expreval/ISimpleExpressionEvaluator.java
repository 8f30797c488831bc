package com.belbelio.debug.core.interfaces.expreval;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Two ways to evaluate the same expression text. One resolves names against a live execution
 * context. The other uses a symbol context alone, without needing a running target. Both report
 * any evaluation failure by throwing DebugException.
 */
public interface ISimpleExpressionEvaluator {

	/**
	 * Evaluates the specified expression in the context of the specified
	 * execution context.
	 * 
	 * @param context
	 *            The context within which the expression is to be evaluated.
	 * @param input
	 *            The expression to evaluate.
	 * @return A result for the evaluated expression.
	 * @throws DebugException
	 *             if a problem occurs evaluating the expression.
	 */
	public IExpressionResult evaluateExpression(IExecutionContext context,
			String input) throws DebugException;

	/**
	 * Evaluates the specified expression in the context of the specified symbol
	 * context.
	 * 
	 * @param symbolContext
	 *            The context within which the expression is to be evaluated.
	 * @param input
	 *            The expression to evaluate.
	 * @return A result for the evaluated expression.
	 * @throws DebugException
	 *             if a problem occurs evaluating the expression.
	 */
	public IExpressionResult evaluateExpression(
			ISymbolContext symbolContext, String input)
			throws DebugException;

}
