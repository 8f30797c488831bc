/*
 * Resolves where a member of a structured value lives by running a DWARF location expression
 * against the value's base location. The expression comes either from one fixed buffer or from a
 * list of entries tied to program-counter ranges, and evaluate picks the entry whose range covers
 * the context's program address. bufferToOffset rewinds the chosen buffer, reads the member offset
 * from the target, and feeds the offset and the base address to a DwarfExpressions evaluator. When
 * the base location is split into parts, it recurses through each part.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationAddress;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationList;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.expressions.ILocationFactory;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUseLocationDescription;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to {@link IUseLocationDescription} from parsing Dwarf data.
 */
public class DwarfUseLocationDescription implements IUseLocationDescription
{
    /**
     * Exactly one of buffer and locationList is set, depending on the constructor; a null buffer
     * makes evaluate search locationList instead.
     */
    private DwarfBuffer buffer;
    private List<DwarfLocationListEntry> locationList;

    /**
     * 
     * @param buffer A buffer describing how to locate the data in memory.
     */
    public DwarfUseLocationDescription(DwarfBuffer buffer)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("Buffer must not be null");
        }
        this.buffer = buffer;
    }

    /**
     * @param locationList A list of buffers describing how to locate the data
     *            in memory and the pc range in which each buffer is applied.
     */
    public DwarfUseLocationDescription(List<DwarfLocationListEntry> locationList)
    {
        // The list is stored as given, not copied; its entries are searched in order, and the
        // first range match wins.
        this.locationList = locationList;
    }

    /**
     * Returns null when no list entry covers the current program address; otherwise wraps the
     * computed location in an ExpressionValue whose type is reached by going two steps down from
     * the member offset's type symbol through getProperties().getType().
     */
    @Override
    public IExpressionValue evaluate(ISymbolContext context, IExpressionValue baseValue, IExpressionValue memberOffset) throws DebugException, TargetException
    {
        ILocation loc = null;
        ILocation baseLocation = baseValue.getLocation();
        try {
            if (buffer == null) {
                for (DwarfLocationListEntry entry : locationList) {
                    // For example, with entries covering 0x100-0x200 and 0x200-0x300 and a program
                    // address of 0x250, only the second entry's buffer is evaluated.
                    if (entry.getRange().contains(context.getProgramAddress())) {
                        loc = bufferToOffset(context, baseLocation, memberOffset, entry.getBuffer());
                        break;
                    }
                }
            }
            else {
                loc = bufferToOffset(context, baseLocation, memberOffset, buffer);
            }
            if (loc == null) {
                return null;
            }
            ISymbol symbol = memberOffset.getTypeSymbol().getProperties().getType();
            ITypeSymbol type = symbol.getProperties().getType();
            return new ExpressionValue(context, type, loc);
        }
        catch (IOException e) {
            // An IOException from reading the buffer is rethrown as an ImageReaderException, so
            // callers handle it as an image-reading failure.
            throw new ImageReaderException(Messages.FAILED_READING_FROM_FILE, e);
        }
    }

    /**
     * Builds the member's location from one base location: an address base gives an address
     * location, a list base gives a list of per-part locations, and any other kind gives a
     * not-present location sized to the member type.
     */
    private ILocation bufferToOffset(ISymbolContext context,
                                     ILocation baseLocation,
                                     IExpressionValue memberOffset,
                                     DwarfBuffer locationBuffer) throws DebugException,
                                                                 TargetException,
                                                                 PropertyException,
                                                                 IOException
    {
        // Rewinding first matters because the same buffer is reused for every part of a location
        // list and by later calls.
        locationBuffer.position(0);
        IConnection connection = context.getConnection();
        IAddress zeroAddress = connection.getAddressFactory().getZeroAddress(context.getProgramAddress().getAddressSpace());
        ILocationFactory exprLocfactory = new LocationFactory();
        ILocation.LocationKind baseLocationKind = baseLocation.getKind();
        ITypeSymbol symbol = memberOffset.getTypeSymbol().getProperties().getType();
        ITypeSymbol type = symbol.getProperties().getType();
        IExecutionContext execContext = context.getExecutionContext();
        switch (baseLocationKind) {
            case LOCATION_ADDRESS: {
                IAddress baseAddress = ((LocationAddress)baseLocation).getAddress();
                // The member offset is a value read from the target through the execution context,
                // not a constant in the expression.
                long offset = memberOffset.readTypedAsLong(execContext);
                // The offset and the base address are handed to the evaluator alongside a zero
                // address in the program address's space; if the base is 0x1000, the offset is 8
                // and the expression yields 0x1008, the member is located at 0x1008 in the base's
                // address space.
                DwarfExpressions dwarfExpression = new DwarfExpressions(zeroAddress,
                                                                         connection,
                                                                         dummyCallbacks(),
                                                                         context.getStackFrame(),
                                                                         Long.valueOf(offset),
                                                                         Long.valueOf(baseAddress.getAddress()));

                locationBuffer.position(0);
                dwarfExpression.evaluate(locationBuffer);

                // The evaluator's result is taken as a raw number and turned back into an address
                // in the base address's own space, not the program address's space.
                long addr = dwarfExpression.getResult().longValue();

                baseAddress = connection.getAddressFactory().createAddress(baseAddress.getAddressSpace(), addr);

                ITypeSymbol symbolType = symbol.getProperties().getType();
                long sizeInBits = SymbolUtil.getSymbolSize(symbolType, context);
                // taken from the original location
                long containerSizeInBits = baseLocation.getContainerSize();
                // The location is given the member type's size in bits and a zero bit offset.
                return exprLocfactory.createAddressLocation(execContext,
                                                                                   context.getConnection(),
                                                                                   containerSizeInBits,
                                                                                   sizeInBits,
                                                                                   0,
                                                                                   baseAddress);
            }
            case LOCATION_LIST: {
                LocationList locList = (LocationList)baseLocation;
                List<ILocation> result = new ArrayList<ILocation>();
                ITypeSymbol symbolType = symbol.getProperties().getType();
                long sizeInBits = SymbolUtil.getSymbolSize(symbolType, context);
                long containerSizeInBits = baseLocation.getContainerSize();
                // Each part of the split base is resolved by recursion with the same buffer, so a
                // part that is itself a list is handled the same way.
                for (ILocation le : locList.listLocations()) {
                    result.add(bufferToOffset(context, le, memberOffset, locationBuffer));
                }
                return exprLocfactory.createLocationList(containerSizeInBits, sizeInBits, 0, result);
            }
            default:
                return exprLocfactory.createNotPresentLocation(SymbolUtil.getSymbolSize(type, context));
        }
    }

    /**
     * Each method throws UnsupportedOperationException, so an evaluator request for call
     * instructions, an object address, a frame base or register names ends evaluation with that
     * exception.
     */
    private IDwarfExpressionCallback dummyCallbacks()
    {
        return new IDwarfExpressionCallback()
        {
            @Override
            public DwarfBuffer getCallInstructions(long offset)
            {
                throw new UnsupportedOperationException("DW_OP_callx not implemented");
            }

            @Override
            public IAddress getObjectAddress()
            {
                throw new UnsupportedOperationException("DW_OP_push_object_address not implemented");
            }

            @Override
            public IAddress getFrameBase(ISymbolContext symbolContext) throws DebugException
            {
                throw new UnsupportedOperationException("DW_OP_frame_base not implemented");
            }

            @Override
            public IArchtitecturalDwarfRegisterNameProvider getArchRegisterNameProvider()
            {
                throw new UnsupportedOperationException("Register lookup not implemented");
            }
        };
    }
}
