package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * Pulls the static member out of the hierarchy
 *
 */
public class ScopeSolutionOperation extends NumericOperation {
    private IExpressionValue rhs;

    /**
     * Creates the scope solution member lookup
     *
     * @param rhs
     *            the symbol chain with the static member
     */
    public ScopeSolutionOperation(IExpressionValue rhs) {
        super();
        this.rhs = rhs;
    }

    /**
     * No target read or write happens here. The rhs already denotes the static member, so that
     * same value object is the result.
     */
    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context)
            throws TargetException, DebugException {
        // just pull the object from the rhs
        return this.rhs;
    }
}
