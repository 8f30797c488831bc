/*
 * Wraps an array type symbol, building its element type through CTypeFactory on first request and
 * deriving the element count from the symbol's subrange child, with bounds read in the
 * interpreter's current execution context.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.types.IArrayTypeSymbol;
import com.belbelio.debug.service.variables.LazyCachedValue;

/**
 * Corresponds to an array type.
 */
public class CArrayType extends CType implements IArrayTypeSymbol {

    private CType baseType;

    /**
     * Only the first subrange child is examined, since both branches return. Bounds 0 and 9 give 9
     * - 0 + 1 = 10 elements; a missing upper bound, no subrange child, or a DebugException all
     * yield -1.
     */
    private LazyCachedValue<Long> elementCount = new LazyCachedValue<Long>(true, new IEngineTask<DebugException, Long>() {

        @Override
        public Long run() {
            // Engine array type has a subrange for size
            try {
                for (ISymbol child : getSymbol().findChildSymbols(SymbolFilterFactory.SUBRANGE_TYPE_FILTER)) {
                    ISubrangeTypeSymbol subRange = child.asSubrangeTypeSymbol();
                    if (subRange.hasUpperBound()) {
                        // Both bounds are read as longs against the execution context currently
                        // selected in the interpreter state.
                        IExecutionContext ec = getProxy().getInterpreterState().getCurrentExecutionContext();
                        long lowerBound = subRange.getLowerBound(CArrayType.this.getSymbolContext()).readTypedAsLong(ec);
                        long upperBound = subRange.getUpperBound(CArrayType.this.getSymbolContext()).readTypedAsLong(ec);
                        return upperBound - lowerBound + 1;
                    } else {
                        return -1L;
                    }
                }
            } catch (DebugException e) {
            }
            return -1L;
        }

    });

    public CArrayType(DebugServiceProxy proxy, ISymbolContext symbolContext, ISymbol symbol) throws DebugException {
        super(proxy, symbolContext, symbol);
    }

    /**
     * Created once and kept in the field, so later calls return the same CType.
     */
    protected CType getBaseType() throws DebugException {
        if (baseType == null) {
            baseType = CTypeFactory.createType(getProxy(), getSymbolContext(), SymbolUtil.getArrayElementType(
                    getSymbolContext(), getSymbol()));
        }
        return baseType;
    }

    /**
     * Returns the count computed by the task above, where -1 means the size could not be
     * determined.
     */
    public long getNumberOfElements() throws DebugException {
        return elementCount.getValue(getSymbolContext().getConnection());
    }

    @Override
    public boolean isStringType() {
        try {
            return SymbolUtil.isCharacter(getSymbolContext(), getBaseType().getSymbol().asTypeSymbol());
        } catch (DebugException e) {
            return false;
        }
    }

    @Override
    public boolean isArrayType() {
        return true;
    }

    @Override
    public IArrayTypeSymbol getArrayTypeSymbol() {
        return this;
    }
}
