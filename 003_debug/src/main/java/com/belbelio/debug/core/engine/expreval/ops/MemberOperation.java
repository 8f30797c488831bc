/*
 * Produces the value of one field from the aggregate's value and the field symbol. The field's own
 * location rule is preferred. Otherwise the factory builds an element location over the base
 * value, sized from the field's type.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;

public class MemberOperation extends NumericOperation {

    private final IFieldSymbol memberSymbol;
    private IExpressionValue baseValue;

    public MemberOperation(IExpressionValue baseVaue, IFieldSymbol memberSymbol) {
        this.baseValue = baseVaue;
        this.memberSymbol = memberSymbol;
    }

    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, DebugException {

        IExpressionValue value;
        // A field that can compute its location from the base value takes precedence over the
        // fixed fallback below.
        if (memberSymbol.hasMemberLocation()) {
            value = memberSymbol.getMemberLocation(context, baseValue);
        } else {

            ITypeSymbol memberTypeSymbol = memberSymbol.getType();
            // The member type's size in bits is narrowed to int and passed as both size arguments.
            int size = (int) memberTypeSymbol.getSizeInBits(context).readTypedAsLong(context.getExecutionContext());
            value = factory.createElementLocation(context, memberTypeSymbol, size, size, 0, baseValue, 0);

        }
        return value;
    }
}
