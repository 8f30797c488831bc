/*
 * Wraps an enumeration type symbol and turns its enumerator children into a name-to-value map,
 * reading each value in the interpreter's current execution context.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.types.IEnumerationTypeSymbol;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Corresponds to an enumeration type.
 */
public class CEnumerationType extends CType implements IEnumerationTypeSymbol {

    private static final ISymbolFilter ENUMERATOR_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.ENUMERATOR);

    CEnumerationType(DebugServiceProxy proxy, ISymbolContext symbolContext, ISymbol symbol) throws DebugException {
        this(proxy, symbolContext, symbol, -1);
    }

    public CEnumerationType(DebugServiceProxy proxy, ISymbolContext symbolContext, ISymbol symbol, int bitFieldSize)
    throws DebugException {
        super(proxy, symbolContext, symbol, bitFieldSize);
    }

    @Override
    public boolean isEnumerationType() {
        return true;
    }

    public IEnumerationTypeSymbol getEnumerationType() {
        return this;
    }

    /**
     * Results go into a TreeMap, so entries are ordered by enumerator name rather than by value,
     * and a repeated name keeps the last value put.
     */
    public Map<String, Integer> getEnumerations() throws DebugException {
        Map<String, Integer> result = new TreeMap<String, Integer>();
        ISymbolProperties properties = getSymbol().getProperties();

        IConnection connection = getProxy().getConnection();
        ISymbol root = connection.getSymbolController().getSymbolTable().getRootSymbol();
        // The current execution context supplies both the symbol context for each enumerator's
        // location and the context passed to readTypedAsLong.
        IExecutionContext execContext = getProxy().getInterpreterState().getCurrentExecutionContext();
        ITypeSymbol enumValueType;

        // The value type decides how each enumerator's location is read; the fallback takes the
        // first base type named int under the symbol table root.
        if (!properties.hasType()) {
            // Fall back to int when the enumeration has no underlying type
            enumValueType = root.findChildSymbols(new NameFilter("int", SymbolFilterFactory.BASE_TYPE_FILTER)).get(0)
            .asTypeSymbol();
        } else {
            enumValueType = properties.getType();
        }

        List<ISymbol> enumerators = getSymbol().findChildSymbols(ENUMERATOR_FILTER);
        for (ISymbol enumerator : enumerators) {
            // Each value is read as a long and then narrowed to int, keeping only the low 32 bits:
            // 0x100000005 becomes 5.
            Integer value = (int) (enumerator.asEnumeratorSymbol()
            .getLocation(connection.getSymbolContext(execContext), enumValueType).readTypedAsLong(execContext));
            String enumeratorName = enumerator.getName();
            result.put(enumeratorName, value);
        }
        return result;
    }
}
