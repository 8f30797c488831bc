package com.belbelio.debug.core.engine.expreval;

/**
 * Enumeration of supported expression languages
 */
public enum ExpressionLanguage {
    /**
     * This is the only language, matching the sole identifier createExpressionEvaluator accepts.
     */
    C
}
