/*
 * A read-only list view over an array value. It builds each element's result only when get is
 * called. For that element it asks the value factory for a location offset from the base value,
 * using the stored element type, element size and container size. The list holds no element
 * results of its own, so each get call creates a new result.
 */
package com.belbelio.debug.core.engine.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expreval.IExpressionResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import java.util.AbstractList;

public class ArrayElementList extends AbstractList<IExpressionResult> {

    private final ISymbolContext symbolContext;

    private final IExpressionValue baseValue;

    private final IExpressionValueFactory factory;

    private final long lowerBound;

    private final long upperBound;

    private final ITypeSymbol elementType;

    private final long containerSize;

    private final long elementSize;

    /**
     * This constructor is package-private, used by ExpressionResult.getArrayElements, which works
     * out the bounds and sizes. Only the difference between the two bounds is used, and it gives
     * the size.
     */
    ArrayElementList(ISymbolContext symbolContext, IExpressionValue baseValue, IExpressionValueFactory factory,
            ITypeSymbol elementType, long lowerBound, long upperBound, long containerSize, long elementSize) {
        this.symbolContext = symbolContext;
        this.baseValue = baseValue;
        this.factory = factory;
        this.elementType = elementType;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.containerSize = containerSize;
        this.elementSize = elementSize;
    }

    @Override
    public IExpressionResult get(int index) {
        // Indices at or above size() are refused. For example, with a size of 10, index 10 throws.
        if (index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        try {
            // The element offset is index * elementSize, the index counting from the lower bound.
            // With 4-byte elements, index 3 sits at offset 12 from the base value.
            IExpressionValue elementValue = factory.createElementLocation(symbolContext, elementType, containerSize,
                    elementSize,
                    0, baseValue, index * elementSize);

            return new ExpressionResult(elementValue, factory);

        } catch (DebugException e) {
            // If the factory or the result constructor fails, this element comes back as null
            // rather than throwing. Code that iterates the list must allow for null entries.
            return null;
        }
    }

    @Override
    public int size() {
        // The size is the span between the bounds, cast to int. For example, lower bound 0 and
        // upper bound 8 give 8 elements; lower bound 1 and upper bound 6 give 5.
        return (int) (upperBound - lowerBound);
    }

}
