/*
 * Supplies the context that DWARF expression evaluation asks for while parsing, with only the
 * frame base and the register-name provider actually answered. getFrameBase takes the innermost
 * DWARF scope symbol in the given context, finds a symbol carrying FRAME_BASE, evaluates that
 * frame base and turns the result into an address. getCallInstructions and getObjectAddress return
 * null, so expressions that depend on them get no data from this callback.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.info;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.imagereader.nelf.dwarf.IArchtitecturalDwarfRegisterNameProvider;
import com.belbelio.debug.core.imagereader.nelf.dwarf.IDwarfExpressionCallback;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class DwarfParserExpressionCallback implements IDwarfExpressionCallback
{
    /**
     * Architecture-specific register naming handed back unchanged by getArchRegisterNameProvider.
     */
    private final IArchtitecturalDwarfRegisterNameProvider provider;

    public DwarfParserExpressionCallback(IArchtitecturalDwarfRegisterNameProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public DwarfBuffer getCallInstructions(long relocatedAddress)
    {
        return null;
    }

    @Override
    public IAddress getFrameBase(ISymbolContext ctx) throws DebugException
    {
        // search for a symbol that has FRAME_BASE
        IFunctionSymbol potentialFrameBaseSymbol = DwarfTagParser.searchForSymbolWithProperty(ctx.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER),
                SymbolProperties.FRAME_BASE).asFunctionSymbol();

        // The function symbol is evaluated as its own type symbol; the resulting value may be a
        // memory location or a computed value.
        IExpressionValue result = potentialFrameBaseSymbol.getFrameBase(ctx, potentialFrameBaseSymbol.asTypeSymbol());
        ILocation address = result.getLocation();

        IConnection connection = ctx.getConnection();
        // A result that already names a memory location is returned as is; any other kind is read
        // as a long in the current execution context and wrapped as an address in that context's
        // execution address space, so a computed value 0x8000 becomes address 0x8000 in that
        // space.
        switch (address.getKind())
        {
            case LOCATION_ADDRESS:
            {
                return address.getAddress();
            }
            default:
            {
                IExecutionContext context = ctx.getExecutionContext();
                IAddressSpace space = connection.getExecutionState().getExecutionAddressSpace(context);

                return connection.getAddressFactory().createAddress(space, result.readTypedAsLong(context));
            }
        }
    }

    @Override
    public IAddress getObjectAddress()
    {
        return null;
    }

    @Override
    public IArchtitecturalDwarfRegisterNameProvider getArchRegisterNameProvider()
    {
        return provider;
    }
}
