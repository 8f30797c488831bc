/*
 * Wraps a type symbol and an ILocation so an expression's value can be read and written as raw
 * bytes, longs, doubles, addresses or strings. Every typed read or write ends in readTyped or
 * writeTyped(byte[]), which pass the location a word size that getWordSize derives from the
 * location's container byte order and the type's kind. readTypedAsLong sign-extends and narrows by
 * the base type's encoding and size. The double read and write choose a float format from the
 * type's bit size. Because setTypeSymbol can swap the type, later reads may interpret the same
 * location differently.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;

/**
 * Implementation of IExpressionValue for objects that can be freely read and written at anytime, represented by type and location
 *
 */
public class ExpressionValue implements IExpressionValue {
    
    /**
     * Symbol context used to evaluate type sizes and to reach the connection for memory reads and
     * address creation.
     */
    private final ISymbolContext context;
    /**
     * Only stored and returned by getSecondaryTypeSymbol; the three-argument constructor leaves it
     * null.
     */
    private final ITypeSymbol secondaryType;
    private ITypeSymbol type;
    private final ILocation location;
    
    public ExpressionValue(ISymbolContext context, ITypeSymbol type, ITypeSymbol secondaryType, ILocation location) {
        this.location = location;
        this.type = type;
        this.context = context;
        this.secondaryType = secondaryType;
    }
 
   public ExpressionValue(ISymbolContext context, ITypeSymbol type, ILocation loc){
        this(context, type, null, loc);
    }
    
    @Override
    public ISymbolContext getSymbolContext() {
        return context;
    }

    @Override
    public ITypeSymbol getTypeSymbol() throws DebugException {
        return type;
    }

    @Override
    public void setTypeSymbol(ITypeSymbol newType) throws DebugException {
        this.type = newType;
    }
    
    @Override
    public boolean coerceDataToContain() throws DebugException {
        return false;
    }
    
    @Override
    public boolean isDynamicallyTyped() throws DebugException {
        return false;
    }

    /**
     * Only FLOAT-encoded types are accepted, and the type's bit size picks the decoding: 16 bits
     * go through the type's float sub-encoding on the raw bytes, while 32 and 64 bits reinterpret
     * the integer bits from readTypedAsLong.
     */
    @Override
    public double readTypedAsDouble(IExecutionContext execContext) throws DebugException, TargetException {
        
        // Data must really be float to read this way.
        Encoding encoding = type.getProperties().getEncoding();
        
        if (encoding == Encoding.FLOAT) {
            
            int size = (int) type.getSizeInBits(context).readTypedAsLong(execContext);
            switch (size) {
            case 16:{
                return type.getProperties().getFloatSubEncoding().bytesToFloat(readTyped(execContext));
            }
            case 32:
                // The cast keeps just the low 32 bits before reinterpretation, so any sign
                // extension done by readTypedAsLong is dropped; e.g. bits 0x3F800000 give 1.0.
                return Float.intBitsToFloat((int)readTypedAsLong(execContext));              
            case 64:
                return Double.longBitsToDouble(readTypedAsLong(execContext));
            default:
                throw new ExpressionEvalException(Messages.EXPR_EVAL_UNSUPPORTED_SIZE.format(size));
            }
        }
        throw new ExpressionEvalException(Messages.EXPR_EVAL_NOT_FLOAT_OR_DOUBLE);
    }    
    
    /**
     * Inverse of readTypedAsDouble: the double is turned into the raw bit pattern for the type's
     * size and handed to the byte[] or long overload of writeTyped.
     */
    public final void writeTyped(IExecutionContext execContext, double data) throws DebugException, TargetException {
            
        // Data must really be float or double to write this way.
        
        Encoding encoding = type.getProperties().getEncoding();
        
        if (encoding == Encoding.FLOAT) {
            
            int size = (int) type.getSizeInBits(context).readTypedAsLong(execContext);
            switch (size) {
            case 16:{
                // The value is narrowed to float and the type's float sub-encoding produces the
                // 16-bit byte form.
                byte[] bytes = type.getProperties().getFloatSubEncoding().floatToBytes((float)data);

                writeTyped(execContext, bytes);

                break;
                    
            }
            case 32:
                int floatData = Float.floatToRawIntBits((float)data);
                // The int is widened to long, which sign-extends negative patterns;
                // writeTyped(long) emits four bytes only when the location size is 32.
                writeTyped(execContext, floatData);
                break;
            case 64:
                long doubleData = Double.doubleToRawLongBits(data);
                writeTyped(execContext, doubleData);
                break;
            default:
                throw new ExpressionEvalException(Messages.EXPR_EVAL_UNSUPPORTED_SIZE.format(size));
            }
            
        } else {
            throw new ExpressionEvalException(Messages.EXPR_EVAL_NOT_FLOAT_OR_DOUBLE);
        }
    }

    @Override
    public long readTypedAsLong(IExecutionContext execContext) throws DebugException, TargetException {

        byte[] bytes = readTyped(execContext);
        ITypeSymbol type = getTypeSymbol();
        // Without a type there is no encoding to consult, so the bytes are combined as they are.
        if (type == null) {
            return ByteManipulator.longFromBytes(bytes);
        }

        type = type.getUnderlyingType();

        // Only base types with SIGNED or SIGNED_CHAR encoding get sign handling; other encodings
        // and non-base types are combined as raw bytes.
        if (type.isBaseTypeSymbol()) {
            Encoding encoding = type.asBaseTypeSymbol().getEncoding();
            switch (encoding) {
            case SIGNED:
            case SIGNED_CHAR:

                byte[] sizeBytes = null;

                // Get the size in bits of the value that we're representing
                if (type.hasSizeInBits()) {
                    sizeBytes = type.getSizeInBits(context).readTyped(execContext);
                }else if (type.hasContainerSizeInBits()) {
                    sizeBytes = type.getContainerSizeInBits(context).readTyped(execContext);
                }else{
                    break;
                }

                int size = ByteManipulator.intFromBytes(sizeBytes);                                     

                // When reading in the bytes, no sign extension is performed. As such, perform this now.
                if (bytes.length < (size / 8) && (bytes[0] & 0x80) != 0) {

                    byte[] extended = new byte[(size / 8)];
                    for (int i = 0; i < (size / 8); i++) {
                        if (i < ((size / 8) - bytes.length)) {
                            extended[i] = (byte) 0xFF;
                        } else {
                            extended[i] = bytes[i - ((size / 8) - bytes.length)];
                        }
                    }
                    bytes = extended;
                }

                // explicitly cast to type
                switch (size) {
                case 8:
                    return (byte) ByteManipulator.longFromBytes(bytes);
                case 16:
                    return (short) ByteManipulator.longFromBytes(bytes);
                case 32:
                    return (int) ByteManipulator.longFromBytes(bytes);
                default:
                    return ByteManipulator.longFromBytes(bytes);
                }
            default:
                return ByteManipulator.longFromBytes(bytes);
            }
        }
        return ByteManipulator.longFromBytes(bytes);
    }    
    
    /**
     * An address-value location already holds the address, so it is returned without reading. Any
     * other location is read through readTypedAsLong, so signed types are sign-extended, and the
     * result becomes an offset in the connection's execution address space for this context.
     */
    @Override
    public IAddress readTypedAsAddress(IExecutionContext execContext) throws DebugException, TargetException {
        
        IAddress address;

        if (location.getKind() == ILocation.LocationKind.LOCATION_ADDRESS_VALUE) {
            address = location.getAddress();
        }else{
        
       long offset = readTypedAsLong(execContext);
       
       
       IAddressSpace addressSpace = context.getConnection().getExecutionState().getExecutionAddressSpace(execContext);

       address = context.getConnection()
                        .getAddressFactory()
                        .createAddress(addressSpace, offset);
        }
        return address;
    }
    
    
    /**
     * A location size of exactly 32 gets the four-byte int encoding; any other size goes through
     * ByteManipulator.bytesFromLong, and the bytes then follow the same path as
     * writeTyped(byte[]).
     */
    @Override
    public final void writeTyped(IExecutionContext execContext, long data) throws DebugException, TargetException {

        byte[] bytes;
        if (location.getSize() == 32) {
            bytes = ByteManipulator.bytesFromInt((int) data);
        } else {
            bytes = ByteManipulator.bytesFromLong(data);
        }

        writeTyped(execContext, bytes);
    }

    /**
     * Builds little-endian bytes, low byte at index 0, then drops zero bytes from the high end
     * while keeping at least one. Example: 0x1234 gives {0x34, 0x12} and 0 gives {0x00}, while -1
     * keeps all eight 0xFF bytes because the shift is arithmetic.
     */
    protected static byte[] bytesFromLong(long value) {
                
        byte[] result = new byte[8];

        for (int i = 0; i < result.length; i++) {
            result[i] |= 0xFF;
            result[i] = (byte) (result[i] & value);
            value >>= 8;
        }

        // kill all leading zero bytes:
        int newLength = result.length - 1;
        // Scans down from index 7 and stops at the first nonzero byte, whose index becomes the
        // last kept index.
        for (int i = (result.length - 1); i >= 0; i--) {
            newLength = i;
            if (result[i] != 0) {
                break;
            }
        }
                
        // Return a copy without the leading zero bytes.
        return Arrays.copyOfRange(result, 0, newLength+1);
    }

    /**
     * Assembles bytes little-endian, then the left shift followed by an arithmetic right shift
     * sign-extends from the top bit of the last byte. Example: {0xFF} gives -1 after a 56-bit
     * shift, while {0x34, 0x12} gives 0x1234. An empty array gives a shift of 64, which Java masks
     * to 0, so the result is 0.
     */
    protected static long longFromBytes(byte[] value) {

        long result = 0;
        for (int i = 0; i < value.length; i++) {
            long temp = ((long) 0xFF) & value[i];
            temp <<= (i * 8);
            result |= temp;
        }

        int shift = (8 - (value.length)) * 8;

        // Sign extend.
        result <<= shift;
        result >>= shift;

        return result;
    }   
    
    
    /**
     * Non-string types are rejected with IllegalArgumentException. Array types are read whole, cut
     * at the first NUL and decoded with the platform default charset. Other string types are taken
     * as pointers, and target memory is read one byte at a time from that address.
     */
    @Override
    public String readTypedAsString(IExecutionContext execContext) throws DebugException {
        if (!SymbolUtil.isStringType(getSymbolContext(), getTypeSymbol())) {
            throw new IllegalArgumentException();
        }

        if (getTypeSymbol().getKind() == SymbolKinds.ARRAY_TYPE) {
            byte[] ba = readTyped(execContext);
            int i = 0;
            for (; i < ba.length && ba[i] != 0; i++)
                ;
            ba = Arrays.copyOf(ba, i);
            return new String(ba);
        }
        IConnection connection = getSymbolContext().getConnection();
        IAddress addr = readTypedAsAddress(execContext);
        StringBuilder sb = new StringBuilder();
        for (;;) {
            long c = connection.getDataMemoryAccess()
                               .readMemory8(execContext, addr);
            if (c == 0) {
                break;
            }
            // Each byte is cast straight to char with no charset decoding; the loop ends only when
            // a zero byte is read.
            sb.append((char) c);
            addr = addr.addOffset(1);
        }
        return sb.toString();
    }

    public ITypeSymbol getSecondaryTypeSymbol() throws DebugException {
        return secondaryType;
    }
      
    /**
     * All typed reads end here; the word size is recomputed on each call, so it follows the
     * current type.
     */
    @Override
    public byte[] readTyped(IExecutionContext execContext) throws DebugException, TargetException {
        return location.readTyped(execContext, getWordSize(execContext));
    }
    
 
    @Override
    public void writeTyped(IExecutionContext execContext, byte[] data) throws DebugException, TargetException {
        location.writeTyped(execContext, data, getWordSize(execContext));
    }
        
    @Override
    public ILocation getLocation() {
        return location;
    }

    protected IExecutionContext getExecutionContext() throws DebugException {
        return context.getExecutionContext();
    }
    
    /**
     * Determines the word size (for the byte swap operation if the read data needs byte swapping).
     * For little endian locations of certain symbol kinds this is the container size in bytes,
     * otherwise it is 1.
     * 
     * @param execContext The current execution context
     * 
     * @return The wordsize to pass to the read or write call.
     */
    private int getWordSize(IExecutionContext execContext) throws DebugException {

        //If this is a little endian location we will need to select the correct wordsize. Otherwise we'll use the default wordsize of 1
        if(location.getContainerEndian() == ByteOrder.LE){
            ISymbol type = getTypeSymbol() == null ? null : getTypeSymbol().getUnderlyingType();

            //get the type size
            if(type != null){
                // Only these kinds take their container size; any other kind, e.g. ARRAY_TYPE,
                // falls through to 1, as does a missing type.
                switch (type.getKind()) {
                    case SymbolKinds.BASE_TYPE:
                    case SymbolKinds.POINTER_TO_MEMBER_TYPE:
                    case SymbolKinds.POINTER_TYPE:
                    case SymbolKinds.REFERENCE_TYPE:
                    case SymbolKinds.RVALUE_REFERENCE_TYPE:
                        
                        //Use the container size of these symbol kinds as the word size
                        int bitsInWord = (int)type.getProperties().getContainerSizeInBits(context).readTypedAsLong(execContext);
                        // Example: a 32-bit container gives a word size of 4; integer division
                        // drops spare bits, so 12 bits would give 1.
                        return bitsInWord/8;
                }            
            }
        }

        return 1;
    }
}
