/*
 * Builds expression values by pairing a type and symbol context with a location that says where
 * the value's bits live. That place may be target memory, inline bytes, an address used as a
 * value, a register, absent data or a combination of other locations. Most methods delegate
 * location creation to one shared LocationFactory and wrap the result in an ExpressionValue.
 * createPointerLocation and createCharArray instead derive inline bytes themselves and pass them
 * to createValueLocation.
 */
package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.expressions.ILocationFactory;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Factory for creating expression value locations.
 */
public class ExpressionLocationFactory implements IExpressionValueFactory {

    /**
     * Single location factory used by every delegating method of this instance.
     */
    private final ILocationFactory locationFactory = new LocationFactory();

    /** Create a value for pointer to value. */
    public IExpressionValue createPointerLocation(ISymbolContext context, IExpressionValue value) throws DebugException {
        // The pointed-to value's location supplies the address, and its type becomes the target
        // type of the pointer built below.
        IAddress addr = value.getLocation().getAddress();
        ITypeSymbol type = value.getTypeSymbol();
        IConnection connection = context.getConnection();
        // The pointer holds the address's offset from zero in its own space.
        long offset = addr.offsetFrom(connection.getAddressFactory().getZeroAddress(addr.getAddressSpace()));
        // The big-endian bytes, the container size and the value size all come from the pointer
        // type's size.
        ITypeSymbol ptrType = SymbolUtil.getPointer(type, context);
        // A 32-bit pointer type gives 4 bytes, so offset 0x1000 becomes 00 00 10 00, the last four
        // of the long's eight bytes.
        byte[] bytes = Arrays.copyOfRange(ByteManipulator.bytesFromLong(offset),
                8 - (int) (SymbolUtil.getSymbolSize(ptrType, context) / 8), 8);
        // Bit offset 0 places the value at the start of its container.
        return createValueLocation(context, ptrType, SymbolUtil.getSymbolSize(ptrType, context),
                SymbolUtil.getSymbolSize(ptrType, context), 0L, bytes);
    }

    /** Creates a value that represents an address in memory */
    @Override
    public IExpressionValue createAddressLocation(ISymbolContext context, ITypeSymbol type,
            long containerSizeInBits, long sizeInBits, long offsetInBits, IAddress address, IConnection connection)
            throws DebugException {
        IExecutionContext execContext = context.getExecutionContext();
        // The connection used here is the passed one, while the execution context comes from the
        // symbol context.
        ILocation loc = locationFactory.createAddressLocation(execContext, connection, containerSizeInBits, sizeInBits,
                offsetInBits, address);
        return new ExpressionValue(context, type, loc);
    }

    /** Creates a value that represents an inline value */
    @Override
    public IExpressionValue createValueLocation(ISymbolContext context, ITypeSymbol type, long containerSizeInBits,
            long sizeInBits, long offsetInBits, byte[] value) throws DebugException {
        // Inline bytes are stored with ByteOrder.BE8, and createPointerLocation and
        // createCharArray hand over their arrays without reordering.
        LocationValue newLocation = new LocationValue(containerSizeInBits, sizeInBits, offsetInBits, value,
                ByteOrder.BE8);
        return new ExpressionValue(context, type, newLocation);
    }

    /** Creates a value that represents an address of a value */
    @Override
    public IExpressionValue createAddressValueLocation(ISymbolContext context, ITypeSymbol type, IAddress address)
            throws DebugException {

        // The address's own bit width serves as both container and value size, with no bit offset,
        // so a 64-bit address yields a 64-bit value.
        int size = address.getSizeInBits();
        ILocation newLocation = locationFactory.createAddressValueLocation(size, size, 0L, address);
        return new ExpressionValue(context, type, newLocation);
    }

    /** Creates a value that represents a list of address locations */
    public IExpressionValue createLocationList(ISymbolContext context, ITypeSymbol type, long containerSizeInBits,
            long sizeInBits, long offsetInBits, List<ILocation> locations) throws DebugException {
        ILocation loc = locationFactory.createLocationList(containerSizeInBits, sizeInBits, offsetInBits, locations);
        return new ExpressionValue(context, type, loc);
    }

    /** Creates value of not physically present */
    @Override
    public IExpressionValue createNotPresentLocation(ISymbolContext context, ITypeSymbol type, long sizeInBits)
            throws DebugException {
        ILocation loc = locationFactory.createNotPresentLocation(sizeInBits);
        return new ExpressionValue(context, type, loc);
    }

    /** Creates value of a composite of types which are is present in the debug target. */
    public IExpressionValue createPieceLocation(ISymbolContext context, ITypeSymbol type, long sizeInBits,
            List<ILocation> locations) throws DebugException {
        // Unlike createLocationList, piece creation also receives the execution context and
        // connection, both taken from the symbol context.
        ILocation loc = locationFactory.createPieceLocation(context.getExecutionContext(), context.getConnection(),
                sizeInBits, locations);
        return new ExpressionValue(context, type, loc);
    }

    /** Creates value of register */
    public IExpressionValue createRegisterLocation(ISymbolContext context, ITypeSymbol type, long containerSizeInBits,
            long sizeInBits, long offsetInBits, boolean writable, boolean readable, IRegister register)
            throws DebugException {
        ILocation loc = locationFactory.createRegisterLocation(containerSizeInBits, sizeInBits, offsetInBits, writable,
                readable, register);
        return new ExpressionValue(context, type, loc);
    }

    /** Creates value for an array element */
    @Override
    public IExpressionValue createElementLocation(ISymbolContext context, ITypeSymbol type,
            long containerSizeInBits, long sizeInBits, long offsetOfContainer, IExpressionValue baseValue,
            long offsetInContainer) throws DebugException {
        // Only the base value's location is passed on; its type and symbol context play no part in
        // placing the element.
        ILocation baseLocation = baseValue.getLocation();
        ILocation loc = locationFactory.createElementLocation(context.getExecutionContext(), context.getConnection(),
                containerSizeInBits, sizeInBits, offsetOfContainer, baseLocation, offsetInContainer);
        return new ExpressionValue(context, type, loc);
    }

    /** Create a character array */
    public IExpressionValue createCharArray(ISymbolContext context, String value) throws DebugException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try {
            // The string's UTF-8 bytes go into byteStream; Java always supports UTF-8, so the
            // catch below is not expected to run.
            new PrintStream(byteStream, true, "UTF-8").append(value); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // A trailing zero byte ends the string: "ab" yields 61 62 00, three bytes, and a non-ASCII
        // character such as "é" takes two bytes before it.
        byteStream.write(0);

        byte[] bytes = byteStream.toByteArray();

        // The array length counts bytes including the terminator, so "ab" becomes a char array of
        // 3 elements.
        ITypeSymbol type = SymbolUtil.getArray(
                SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char"), //$NON-NLS-1$
                context, bytes.length );

        type.getProperties().setStringLiteral( true );

        // Container and value size are both the byte count times 8, which is 24 bits for "ab".
        return createValueLocation(context, type, bytes.length * 8, bytes.length * 8, 0L, bytes);
    }
}
