/*
 * Turns a debugger expression string into a target address. resolveAddress first tries a string
 * that starts with "*" as a literal address. For any other string, or when that parse fails, it
 * hands the full string to the C evaluator. evaluateExpression checks the result's type with
 * checkType, reads it as an integer and places it in the context's execution address space. The
 * connection supplies the address factory, the symbol context and the execution state for every
 * step.
 */
package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.IAddressResolver;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Resolve an expression to an address
 */
public class ExpressionAddressResolver implements IAddressResolver {
    private final IConnection connection;

    public ExpressionAddressResolver(IConnection connection) {
        this.connection = connection;
    }

    @Override
    public IAddress resolveAddress(IExecutionContext execContext, String expression) throws DebugException {
        IAddress address;

        // A leading "*" marks a literal address, so "*1000" is parsed from the text "1000" alone.
        if (expression.startsWith("*")) { //$NON-NLS-1$
            try {
                address = connection.getAddressFactory().createAddress(execContext, expression.substring(1));
            } catch (AddressFormatException e) {
                // When the text after "*" is not an address literal, the whole string, "*"
                // included, is evaluated as an expression instead.
                address = evaluateExpression(execContext, expression);
            }
        } else {
            address = evaluateExpression(execContext, expression);
        }

        return address;
    }

    private IAddress evaluateExpression(IExecutionContext execContext, String expression) throws DebugException {
        IExpressionEvaluator exprEvaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$

        IExpressionValue exprValue = exprEvaluator.evaluate(expression, connection.getSymbolContext(execContext));

        // The underlying type is taken before checking, so both the kind check and the encoding
        // switch see it rather than any wrapper type.
        ITypeSymbol type = exprValue.getTypeSymbol().getUnderlyingType();

        // Rejects results that are neither base nor pointer types, and zero-sized ones, before
        // anything is read from the target.
        checkType(type, expression, execContext);

        long value;
        switch (type.getProperties().getEncoding()) {
        case ADDRESS: //$FALL-THROUGH$
        case SIGNED: //$FALL-THROUGH$
        case UNSIGNED: //$FALL-THROUGH$
        case SIGNED_CHAR: //$FALL-THROUGH$
        case UNSIGNED_CHAR:
            value = exprValue.readTypedAsLong(execContext);
            // A negative reading keeps only its low 32 bits, so -1 becomes 0xFFFFFFFF
            // (4294967295).
            if (value < 0L) {
                value = value & 0xFFFFFFFFL;
            }
            break;

        // Any encoding outside the integer, character and address group ends resolution with an
        // error naming the expression.
        default:
            throw new DebugException(Messages.NOT_POS_INT.format(expression));
        }

        IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
        return connection.getAddressFactory().createAddress(addressSpace, value);
    }

    private void checkType(ITypeSymbol type, String expression, IExecutionContext execContext)
            throws TargetException, PropertyException, FeatureNotSupportedException, DebugException {

        type = type.getUnderlyingType();
        long size = SymbolUtil.getSymbolSize(type, connection.getSymbolContext(execContext));

        // 19: base type, 36: pointer type
        if (type.getKind() == SymbolKinds.BASE_TYPE) {
            // A base type is accepted only when it declares an encoding and has a non-zero size.
            if ((!type.asBaseTypeSymbol().hasEncoding()) || (size == 0)) {
                throw new DebugException(Messages.INVALID_BASE_TYPE.format(expression));
            }
        } else if (type.getKind() == SymbolKinds.POINTER_TYPE) {
            if (size == 0) {
                throw new DebugException(Messages.INVALID_POINTER_TYPE.format(expression));
            }
        } else {
            // Any kind other than base type or pointer type is rejected as non-scalar.
            throw new DebugException(Messages.NON_SCALAR_VALUE.format(expression));
        }
    }
}
