/*
 * Holds a constant long together with a type and turns it on demand into an expression value
 * backed by inline big-endian bytes. evaluate builds the value once and caches it. toString shows
 * the raw number until then and the built value afterwards.
 */
package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Simple expression description value
 */
class ExpressionDescriptionValue implements IExpressionDescription {
    private final long initialValue;
    private IExpressionValue value = null;
    private ITypeSymbol type;

    /**
     * @param initialValue
     * @param type
     */
    @Nonnull
    public ExpressionDescriptionValue(long initialValue, ITypeSymbol type) {
        this.initialValue = initialValue;
        this.type = type;
    }

    @Override
    public IExpressionValue evaluate(ISymbolContext finalContext) throws DebugException, TargetException {
        // The first call fixes the value; later calls with another context get that same cached
        // value back.
        if (value == null) {
            int sizeInBytes = (int) SymbolUtil.getSymbolSize(type, finalContext) / 8;
            // Keeps the low-order bytes of the 8-byte form: a 32-bit type gives 4 bytes, indices 4
            // to 7. A type wider than 64 bits makes the start index negative, and copyOfRange
            // throws.
            byte[] data = Arrays.copyOfRange(ByteManipulator.bytesFromLong(initialValue), 8 - sizeInBytes, 8);
            ILocation loc = new LocationValue(sizeInBytes * 8, data, ByteOrder.BE);
            value = new ExpressionValue(finalContext, type, loc);
        }
        return value;
    }

    @Override
    public String toString() {
        if (value == null) {
            return new StringBuilder().append(initialValue).toString();
        } else {
            return value.toString();
        }
    }
}
