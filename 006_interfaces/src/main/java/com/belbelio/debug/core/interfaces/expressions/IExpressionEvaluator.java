package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Interface for an evaluator of expressions.
 */
@DefaultAnnotation(value = NonNull.class)
public interface IExpressionEvaluator {
    /**
     * Evaluates a format-less string, which results in an {@link IExpressionValue} or throws
     * an exception if problems are encountered (for example, parsing or evaluation issues).
     *
     * @param text the string to be evaluated.
     * @param context context for this evaluation, see {@link ISymbolContext} for details what it
     *                comprises. 
     * @param isWriteOp is this a write operation.
     * @return the {@link IExpressionValue} result
     * @throws DebugException problems parsing the text
     * @throws TargetException problems accessing the target (e.g. reading memory data)
     */
    IExpressionValue evaluate(String text, ISymbolContext context, boolean isWriteOp)
            throws DebugException, TargetException;

    /**
     * Like {@link IExpressionEvaluator#evaluate(String, ISymbolContext, boolean)} but provides NO write access
     * to the underlying target.
     *
     * @param text the string to be evaluated.
     * @param context context for this evaluation, see {@link ISymbolContext} for details what it
     *                comprises. 
     * @return the {@link IExpressionValue} result
     * @throws DebugException problems parsing the text
     * @throws TargetException problems accessing the target (e.g. reading memory data)
     */
    IExpressionValue evaluate(String text, ISymbolContext context) throws DebugException,
                                                                          TargetException;

    /**
     * Evaluates only the type of an expression.
     *
     * @param text the string to be evaluated.
     * @param context symbol context 
     * @return the expression's type
     * @throws DebugException problems parsing the text
     * @throws TargetException problems accessing the target (e.g. reading memory data)
     */
    ITypeSymbol evaluateType(String text, ISymbolContext context) throws DebugException,
                                                                         TargetException;
}
