/*
 * Evaluates the pointer form of a pointer-to-member access in two steps. It first dereferences the
 * left operand through DereferenceOperation. It then hands the resulting object, with the
 * unchanged right operand, to PointerToMemberOperation. Both steps share the same factory and
 * symbol context. The dereference must come first because the member lookup works from the
 * object's type and location.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * Runs the ->* and .* operations
 *
 */
public class PointerToMemberPointerOperation extends NumericOperation {
    private final IExpressionValue lhs;
    private final IExpressionValue rhs;

    /**
     * Creates a pointer to member operation
     * @param lhs the lhs base object
     * @param rhs the rhs pointer to member
     */
    public PointerToMemberPointerOperation(IExpressionValue lhs, IExpressionValue rhs) {
        super();
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, DebugException, ExpressionEvalException {
        // The pointer on the left is turned into the object it points at, so p->*m is evaluated as
        // (*p).*m.
        NumericOperation operation = new DereferenceOperation(lhs, true);
        IExpressionValue result = operation.apply(factory, context);

        operation = new PointerToMemberOperation(result, rhs);
        result = operation.apply(factory, context);

        return result;
    }
}
