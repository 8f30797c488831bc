package com.belbelio.debug.core.engine.expreval;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * The text layer for the expression evaluator engine
 */
public final class ExpressionEvalLayer extends AbstractLayer {
    private static ILayer instance = null;

    /**
     * Constructor
     */
    private ExpressionEvalLayer() {
        super("EXP", ExpressionEvalLayer.class.getPackage()); //$NON-NLS-1$
    }

    /**
     * @return singleton
     */
    public static ILayer getInstance() {
        // The layer is built on the first call and returned unchanged on every later call.
        if (instance == null) {
            instance = new ExpressionEvalLayer();
        }
        return instance;
    }
}
