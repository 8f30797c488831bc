package com.belbelio.debug.core.imagereader.nelf.dwarf.stack;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * This extracts the base address from the frame base attribute expression of the
 * current subprogram frame in the symbol context.
 *
 */
public class DwarfFrameBaseAddressExpression implements IStackExpression
{

    /**
     * Extracts the stack base address from the frame base attribute.
     *
     * @see com.belbelio.debug.core.interfaces.stack.IStackExpression#evaluate(com.belbelio.debug.core.interfaces.symbols.ISymbolContext)
     */
    @Override
    public IAddress evaluate(ISymbolContext symbolContext) throws DebugException
    {
        // Starts at the innermost DWARF scope and walks up to the nearest enclosing symbol that
        // has a frame base, which is then treated as a function.
        final ISymbol frameBaseSymbol
                = searchForSymbolWithProperty(symbolContext.getMostLocalScopeSymbol(
                                SymbolFilterFactory.DWARF_SCOPE_FILTER), SymbolProperties.FRAME_BASE);
        if (frameBaseSymbol == null)
        {
            throw new DebugException(Messages.NO_STACK_FRAME_DEFINED);
        }
        final IFunctionSymbol functionSymbol = frameBaseSymbol.asTypeSymbol().asFunctionSymbol();

        // get the properties from the frame_base attribute that is on the subprogram symbol

        final IExpressionValue frameBase = functionSymbol.getFrameBase(symbolContext, functionSymbol);
        final ILocation loc = frameBase.getLocation();
        final IConnection connection = symbolContext.getConnection();

        switch (loc.getKind())
        {
            case LOCATION_ADDRESS:
                // A frame base that is a memory location already is the base address.
                return loc.getAddress();

            // Any other location kind holds the value itself, read as a long and placed in the
            // address space the current execution context runs in.
            default:
            {
                final IExecutionContext context = symbolContext.getExecutionContext();
                final IAddressSpace addressSpace
                        = connection.getExecutionState().getExecutionAddressSpace(context);
                return connection.getAddressFactory().createAddress(addressSpace,
                        frameBase.readTypedAsLong(context));
            }
        }
    }

    /**
     * searchForSymbolWithProperty
     *
     * @param symbol
     * @param key
     * @return searches upwards the symbols structure until a symbol has a property registered
     * @throws DebugException
     */
    protected static final ISymbol searchForSymbolWithProperty(ISymbol symbol,
            SymbolPropertyKey<?> key) throws DebugException
    {
        // Walks from symbol through its parents; the nearest symbol holding the key wins, and null
        // comes back when none holds it or symbol is null.
        for (ISymbol s = symbol; s != null; s = s.getParentSymbol())
        {
            if (s.getProperties().contains(key))
            {
                return s;
            }
        }

        return null;
    }
}
