/*
 * Produces the postfix increment result. The current bytes of the location are read and wrapped in
 * a new value location before the inherited prefix increment changes the target, so the caller
 * receives the old value while the location holds the incremented one.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * Run the contents of the postfix increment operation on a location
 *
 */
public class PostfixIncrementOperation extends PrefixIncrementOperation {
    /**
     * Creates the operation.
     * @param lhs the location to increment.
     */
    public PostfixIncrementOperation(final IExpressionValue lhs) {
        super(lhs);
    }

    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, DebugException {
        // This read must happen before super.apply; otherwise the returned value would already be
        // incremented.
        byte[] data = this.lhs.readTyped(context.getExecutionContext());
        IExpressionValue result = factory.createValueLocation(context, this.lhs.getTypeSymbol(), data.length*8, this.lhs.getLocation().getSize(), 0L, data);
        super.apply(factory, context);
        return result;
    }
}
