package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.util.ByteManipulator;

/**
 * Factory class for creating expression evaluators
 */
public class ExpressionEvaluatorFactory {

    /**
     * This is a shared 32-bit signed "int" type used by createIntExpressionDescription. It is null
     * if building it threw.
     */
    private static final ITypeSymbol INT_BASE_TYPE;

    static {
        SymbolFactory factory = new SymbolFactory();
        IBaseTypeSymbol intType;
        try {
            intType = factory.createBaseTypeSymbol(null, "int", Encoding.SIGNED, null); //$NON-NLS-1$
            // The container size is itself an expression value: a 32-bit big-endian location
            // holding the number 32. The type therefore reports 32 bits.
            ILocation loc = new LocationValue(32L, ByteManipulator.bytesFromInt(32), ByteOrder.BE);
            final IExpressionValue sizeValue = new ExpressionValue(null, intType, loc);
            IExpressionDescription sizeDescriptor = new IExpressionDescription() {
                // This returns the same value for any context, including null.
                @Override
                public IExpressionValue evaluate(ISymbolContext context) throws DebugException, TargetException {
                    return sizeValue;
                }
            };
            intType.setContainerSizeInBits(sizeDescriptor);
        } catch (DebugException e) {
            // If this runs, descriptions from createIntExpressionDescription carry a null type.
            intType = null;
        }
        INT_BASE_TYPE = intType;
    }

    private ExpressionEvaluatorFactory() {
        // utility class, do not instantiate
    }

    /**
     * Create an expression evaluator for a supported language
     *
     * @param language
     *            language identifier
     * @return the expression evaluator
     * @throws ExpressionEvalException
     */
    public static IExpressionEvaluator createExpressionEvaluator(final String language) throws ExpressionEvalException {
        // Only the exact, case-sensitive string "C" is accepted, and each call returns a new
        // evaluator. A null language throws NullPointerException from equals.
        IExpressionEvaluator evaluator = null;

        if (language.equals("C")) { //$NON-NLS-1$
            evaluator = new ExpressionEvaluator();
            return evaluator;
        }

        throw new ExpressionEvalException(Messages.ONLY_CSUPPORTED);
    }

    /**
     * Create a constant expression description, which can be used to create a "constant" IExpressionValue at runtime.
     *
     * @param value
     *            the constant int value
     * @return expression description of specified int value
     */
    public static IExpressionDescription createIntExpressionDescription(long value) {
        // The value is cut to the int type's 32 bits when evaluated, so 0x1_0000_0002 yields 2.
        return new ExpressionDescriptionValue(value, INT_BASE_TYPE);
    }

    /**
     * Create a constant expression description of the specified type, which can be used to create a "constant" IExpressionValue at runtime.
     *
     * @param value
     *            the constant value
     * @param type
     *            the type of this expression value
     * @return expression description of specified value
     */
    public static IExpressionDescription createExpressionDescription(long value, ITypeSymbol type) {
        return new ExpressionDescriptionValue(value, type);
    }
}
