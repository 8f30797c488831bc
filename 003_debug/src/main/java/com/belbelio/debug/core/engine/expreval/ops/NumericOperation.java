package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.math.BigInteger;
import java.util.List;

/**
 * The base class for arithmetic and relational operation implementations.
 *
 */
public abstract class NumericOperation
{

    /**
     * Carry out the implemented operation using the specified argument expression values.
     *
     * @param valueFactory generates expression values
     * @param context the current symbol context
     * @return the result value
     * @throws TargetException 
     * @throws DebugException
     * @throws ExpressionEvalException
     */
    public abstract IExpressionValue apply(IExpressionValueFactory valueFactory, ISymbolContext context) throws TargetException, DebugException,
                                                                                                         ExpressionEvalException;

    /**
     * Return the symbol corresponding to the base type 'char'.
     *
     * @param context the current symbol context
     * @return 'char' type symbol
     * @throws DebugException
     * @throws TargetException 
     */
    protected ISymbol getCharSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        // 'char' is matched only with SIGNED_CHAR encoding, so a 'char' base type recorded with
        // any other encoding is not found and this throws.
        ISymbol typeSymbol = getBaseSymbol(context, 1, "char", Encoding.SIGNED_CHAR); //$NON-NLS-1$
        return typeSymbol;
    }

    /**
     * Return the symbol corresponding to the base type 'signed short'.
     *
     * @param context the current symbol context
     * @return 'signed short' type symbol
     * @throws DebugException
     * @throws TargetException 
     */
    protected ISymbol getShortSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        ISymbol typeSymbol = getBaseSymbol(context, 2, "short", Encoding.SIGNED); //$NON-NLS-1$
        return typeSymbol;
    }

    /**
     * Return the symbol corresponding to the base type 'int'.
     *
     * @param context the current symbol context
     * @return 'int' type symbol
     * @throws DebugException
     * @throws TargetException 
     */
    protected ISymbol getIntSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        ISymbol typeSymbol = getBaseSymbol(context, 4, "int", Encoding.SIGNED); //$NON-NLS-1$
        return typeSymbol;
    }

    /**
     * Return the symbol corresponding to the base type 'long long'.
     *
     * @param context the current symbol context
     * @return 'long long' type symbol
     * @throws DebugException
     * @throws TargetException 
     */
    protected ISymbol getLongSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        // 'long long' must be exactly 64 bits to match.
        ISymbol sym = getBaseSymbol(context, 8, "long long", Encoding.SIGNED); //$NON-NLS-1$
        return sym;
    }

    /**
     * Return the symbol corresponding to the base type 'float'.
     *
     * @param context the current symbol context
     * @return 'float' type symbol
     * @throws DebugException 
     * @throws TargetException 
     */
    protected ISymbol getFloatSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        ISymbol typeSymbol = getBaseSymbol(context, 4, "float", Encoding.FLOAT); //$NON-NLS-1$
        return typeSymbol;
    }

    /**
     * Return the symbol corresponding to the base type 'double'.
     *
     * @param context the current symbol context
     * @return 'double' type symbol
     * @throws DebugException
     * @throws TargetException 
     */
    protected ISymbol getDoubleSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        ISymbol typeSymbol = getBaseSymbol(context, 8, "double", Encoding.FLOAT); //$NON-NLS-1$
        return typeSymbol;
    }

    /**
     * Return the symbol corresponding to the base type 'unsigned char'.
     *
     * @param context the current symbol context
     * @return 'unsigned char' type symbol
     * @throws DebugException
     * @throws TargetException 
     */
    protected ISymbol getUnsignedCharSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        ISymbol typeSymbol = getBaseSymbol(context, 1, "unsigned char", Encoding.UNSIGNED); //$NON-NLS-1$
        return typeSymbol;
    }

    /**
     * Return the symbol corresponding to the base type 'unsigned short'.
     *
     * @param context the current symbol context
     * @return 'unsigned short' type symbol
     * @throws DebugException
     * @throws TargetException 
     */
    protected ISymbol getUnsignedShortSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        ISymbol typeSymbol = getBaseSymbol(context, 2, "unsigned short", Encoding.UNSIGNED); //$NON-NLS-1$
        return typeSymbol;
    }

    /**
     * Return the symbol corresponding to the base type 'unsigned int'.
     *
     * @param context the current symbol context
     * @return 'unsigned int' type symbol
     * @throws DebugException
     * @throws TargetException 
     */
    protected ISymbol getUnsignedIntSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        ISymbol typeSymbol = getBaseSymbol(context, 4, "unsigned int", Encoding.UNSIGNED); //$NON-NLS-1$
        return typeSymbol;
    }

    /**
     * Return the symbol corresponding to the base type 'unsigned long long'.
     *
     * @param context the current symbol context
     * @return 'unsigned long long' type symbol
     * @throws DebugException
     * @throws TargetException 
     */
    protected ISymbol getUnsignedLongSymbol(ISymbolContext context) throws DebugException, TargetException
    {
        ISymbol sym = getBaseSymbol(context, 8, "unsigned long long", Encoding.UNSIGNED); //$NON-NLS-1$
        return sym;
    }

    /**
     * Return the specified base type symbol.
     *
     * @param context the current symbol context
     * @param sizeInBytes the size of the type to return
     * @param typeName the name of the base type
     * @param wantedEncoding the encoding of the base type
     * @return the specified base type symbol
     * @throws DebugException if the base type couldn't be found
     * @throws TargetException 
     */
    protected ISymbol getBaseSymbol(ISymbolContext context, int sizeInBytes, String typeName, Encoding wantedEncoding) throws DebugException, TargetException
    {
        // Kind 19 denotes a base type symbol
        ISymbolFilter filter = new ISymbolFilter()
        {
            @Override
            public boolean returnSymbol(ISymbol typeSymbol) throws SymbolException
            {
                if (typeSymbol.getKind() == SymbolKinds.BASE_TYPE)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }

            @Override
            public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
            {
                return symbol.findChildSymbols(null);
            }
        };

        // Candidates come only from the name lookup, and the first one matching kind, encoding and
        // size wins. An empty list falls straight through to the exception.
        List<ISymbol> candidateTypeSyms = context.findLocalSymbolsByName(typeName, filter);
        ISymbol typeSymbol = null;

        for (int i = 0; i < candidateTypeSyms.size(); i++)
        {
            typeSymbol = candidateTypeSyms.get(i);

            int type = typeSymbol.getKind();
            Object encoding = typeSymbol.asBaseTypeSymbol().getEncoding();
            // The size is read through the execution context for each candidate, so this lookup
            // can throw TargetException. The size is in bits and is compared against sizeInBytes *
            // 8; an 'int' request needs 32.
            long size = typeSymbol.asBaseTypeSymbol().getSizeInBits(context).readTypedAsLong(context.getExecutionContext());

            if (type == SymbolKinds.BASE_TYPE && encoding.equals(wantedEncoding) && (size == (sizeInBytes * 8)))
            {
                break;
            }

            // Resetting to null on every miss means that when no candidate matches, the check
            // below throws. Otherwise the last candidate tried would be returned.
            typeSymbol = null;
        }

        if (typeSymbol == null)
        {
            // The message names only the requested type, so a name found with the wrong size or
            // encoding reports the same error as a missing name.
            throw new ExpressionEvalException(Messages.NO_BASE_TYPE.format(typeName));
        }

        return typeSymbol;
    }

    /**
     * Return the byte stored at the specified location as a signed integer.
     *
     * @param irValue 
     *            the expression value
     * @param execContext
     *            the execution context to read the memory
     * @return the value as a byte
     * 
     * @throws DebugException
     *             when memory cannot be read from location
     * @throws TargetException 
     */
    protected byte getSignedByteFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        byte[] contents = irValue.readTyped(execContext);
        // Only the first byte is used, whatever the length. An empty array throws
        // ArrayIndexOutOfBoundsException.
        return contents[0];
    }

    /**
     * Return the short stored at the specified location as a signed integer.
     *
     * @param irValue 
     *            the expression value
     * @param execContext
     *            the execution context to read the memory
     * @return the value as a short
     * 
     * @throws DebugException
     *             when memory cannot be read from location
     * @throws TargetException 
     */
    protected short getSignedShortFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        byte[] contents = irValue.readTyped(execContext);
        // new BigInteger(byte[]) reads the bytes as big-endian two's complement, so {0xFF, 0xFE}
        // gives -2. shortValue keeps only the low 16 bits, so any extra leading bytes are dropped.
        // An empty array throws NumberFormatException.
        BigInteger bigInt = new BigInteger(contents);
        return bigInt.shortValue();
    }

    /**
     * Return the int stored at the specified location as a signed integer.
     *
     * @param irValue 
     *            the expression value
     * @param execContext
     *            the execution context to read the memory
     * @return the value as an integer
     * 
     * @throws DebugException
     *             when memory cannot be read from location
     * @throws TargetException 
     */
    protected int getSignedIntFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        byte[] contents = irValue.readTyped(execContext);
        // The bytes are read as big-endian two's complement, and intValue keeps the low 32 bits.
        // For example, {0x80, 0x00, 0x00, 0x00} gives -2147483648.
        BigInteger bigInt = new BigInteger(contents);
        return bigInt.intValue();
    }

    /**
     * Return the long stored at the specified location as a signed integer.
     *
     * @param irValue the expression value
     * @param execContext the execution context to read the memory
     * @return the value as a long integer
     * @throws TargetException 
     * @throws DebugException when memory cannot be read from location
     */
    protected long getSignedLongFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        byte[] contents = irValue.readTyped(execContext);
        // longValue keeps the low 64 bits of the big-endian two's complement value. A 4-byte
        // {0xFF, 0xFF, 0xFF, 0xFF} is sign-extended and gives -1.
        BigInteger bigLong = new BigInteger(contents);
        return bigLong.longValue();
    }

    /**
     * Return the byte stored at the specified location as a unsigned integer.
     *
     * @param irValue the expression value
     * @param execContext the execution context to read the memory
     * @return the value as a byte
     * @throws DebugException when memory cannot be read from location
     * @throws TargetException 
     */
    protected byte getUnsignedByteFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        byte[] contents = irValue.readTyped(execContext);
        // The raw byte is returned, so 0xFF reads as -1. Pass it through unsigned(byte) to get
        // 255.
        return contents[0];
    }

    /**
     * Return the short stored at the specified location as a unsigned integer.
     *
     * @param irValue the expression value
     * @param execContext the execution context to read the memory
     * @return the value as a short
     * @throws TargetException 
     * @throws DebugException when memory cannot be read from location
     */
    protected short getUnsignedShortFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        byte[] contents = irValue.readTyped(execContext);
        // A short cannot hold 65535, so that value comes back as -1. Widen it with
        // unsigned(short).
        return ByteManipulator.shortFromBytes(contents);
    }

    /**
     * Return the int stored at the specified location as a unsigned integer.
     *
     * @param irValue the expression value
     * @param execContext the execution context to read the memory
     * @return the value as an integer
     * @throws TargetException 
     * @throws DebugException when memory cannot be read from location
     */
    protected int getUnsignedIntFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        byte[] contents = irValue.readTyped(execContext);
        // Values above Integer.MAX_VALUE come back negative. Widen them with unsigned(int).
        return ByteManipulator.intFromBytes(contents);
    }

    /**
     * Return the long stored at the specified location as a unsigned integer.
     *
     * @param irValue the expression value
     * @param execContext the execution context to read the memory
     * @return the value as a long integer
     * @throws TargetException 
     * @throws DebugException when memory cannot be read from location
     */
    protected long getUnsignedLongFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        byte[] contents = irValue.readTyped(execContext);
        // The full 64 bits are returned. Values above Long.MAX_VALUE come back negative and must
        // be compared as unsigned.
        return ByteManipulator.longFromBytes(contents);
    }

    /**
     * Return the Integer128 stored at the specified location.
     *
     * @param irValue the expression value
     * @param execContext the execution context to read the memory
     * @return the value as an Integer128
     * @throws TargetException
     * @throws DebugException when memory cannot be read from location
     */
    protected Integer128 getInteger128FromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        byte[] contents = irValue.readTyped(execContext);
        return new Integer128(contents);
    }

    /**
     * Returns the float value stored at the specified location.
     *
     * @param irValue the expression value
     * @param execContext the execution context to read the memory
     * @return the value as a float
     * @throws TargetException
     * @throws DebugException when memory cannot be read from location
     */
    protected float getFloatFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        // This reinterprets the 32 raw bits rather than converting a number, so 0x3F800000 gives
        // 1.0f. It relies on the byte order used by getUnsignedIntFromLocation.
        return Float.intBitsToFloat(getUnsignedIntFromLocation(irValue, execContext));
    }

    /**
     * Returns the double value stored at the specified location.
     *
     * @param irValue the expression value
     * @param execContext the execution context to read the memory
     * @return the value as a double
     * @throws TargetException 
     * @throws DebugException when memory cannot be read from location
     */
    protected double getDoubleFromLocation(IExpressionValue irValue, IExecutionContext execContext) throws TargetException, DebugException
    {
        // The 64 raw bits are reinterpreted, so 0x3FF0000000000000 gives 1.0.
        return Double.longBitsToDouble(getUnsignedLongFromLocation(irValue, execContext));
    }

    /**
     * Return the specified byte written into an array of bytes.
     *
     * @param byteValue the byte to be written
     * @return the byte as an array of bytes
     */
    protected static byte[] getBytesFromByte(byte byteValue)
    {
        byte[] result = new byte[1];
        result[0] = byteValue;

        return result;
    }

    /**
     * Return the specified short written into an array of bytes.
     *
     * @param shortValue the short to be written
     * @return the short as an array of bytes
     */
    protected static byte[] getBytesFromShort(short shortValue)
    {
        byte[] result = new byte[2];
        int copy = shortValue;

        for (int i = 0; i < result.length; i++)
        {
            // The least significant byte goes to the last index, giving big-endian order: 0x1234
            // becomes {0x12, 0x34}. The sign extension from widening to int never reaches the two
            // bytes kept.
            result[result.length - 1 - i] = (byte)(0xFF & copy);
            copy >>= 8;
        }

        return result;
    }

    /**
     * Return the specified integer written into an array of bytes.
     *
     * @param integer the integer to be written
     * @return the integer as an array of bytes
     */
    protected static byte[] getBytesFromInt(int integer)
    {
        byte[] result = new byte[4];
        int copy = integer;

        for (int i = 0; i < result.length; i++)
        {
            // The result is big-endian, so 0x12345678 becomes {0x12, 0x34, 0x56, 0x78} and -1
            // becomes four 0xFF bytes.
            result[result.length - 1 - i] = (byte)(0xFF & copy);
            copy >>= 8;
        }

        return result;
    }

    /**
     * Return the specified long written into an array of bytes.
     *
     * @param longVal
     *            the long to be written
     * @return the long as an array of bytes
     */
    protected static byte[] getBytesFromLong(long longVal)
    {
        byte[] result = new byte[8];
        long copy = longVal;

        for (int i = 0; i < result.length; i++)
        {
            // The result is big-endian, with the most significant byte at index 0. The arithmetic
            // shift only affects bits beyond the eight bytes kept.
            result[result.length - 1 - i] = (byte)(0xFF & copy);
            copy >>= 8;
        }

        return result;
    }

    /**
     * Return the specified Integer128 written into an array of bytes
     * @param longVal the integer128 to be written
     * @return the integer128 value as an array of bytes
     */
    protected static byte[] getBytesFromInteger128(Integer128 longVal)
    {
        return longVal.toByteArray();
    }

    /**
     * Return the specified float written into an array of bytes.
     *
     * @param floatVal the float to be written
     * @return the float as an array of bytes
     * @throws TargetException 
     * @throws DebugException
     */
    protected byte[] getBytesFromFloat(float floatVal) throws TargetException, DebugException
    {
        // floatToRawIntBits keeps NaN payloads unchanged, whereas floatToIntBits would collapse
        // them. 1.0f is written as {0x3F, 0x80, 0x00, 0x00}.
        return getBytesFromInt(Float.floatToRawIntBits(floatVal));
    }

    /**
     * Return the specified double written into an array of bytes.
     *
     * @param doubleVal the double to be written
     * @return the double as an array of bytes
     * @throws TargetException 
     * @throws DebugException
     */
    protected byte[] getBytesFromDouble(double doubleVal) throws TargetException, DebugException
    {
        // Raw bits are used so NaN payloads survive. 1.0 is written as {0x3F, 0xF0, 0, 0, 0, 0, 0,
        // 0}.
        return getBytesFromLong(Double.doubleToRawLongBits(doubleVal));
    }

    /**
     * Return true if the specified symbol is represents a pointer symbol.
     *
     * @param symbol the symbol to test
     * @return true if the symbol represents a pointer
     * @throws SymbolException 
     */
    protected static boolean isPointerType(ISymbol symbol) throws SymbolException
    {
        // Only the kind is tested; nothing is unwrapped first, so pass the underlying type as
        // typeSize and typeEncoding do.
        if (symbol.getKind() == SymbolKinds.POINTER_TYPE)
        {
            return true;
        }

        return false;
    }

    /**
     * Return true if the specified symbol is an array type symbol.
     *
     * @param symbol the symbol to test
     * @return true if the symbol represents an array
     * @throws SymbolException 
     */
    protected static boolean isArrayType(ISymbol symbol) throws SymbolException
    {
        if (symbol.getKind() == SymbolKinds.ARRAY_TYPE)
        {
            return true;
        }

        return false;
    }

    /**
     * Return true if the specified symbol is an aggregate type symbol.
     *
     * @param symbol the symbol to test
     * @return true if the symbol represents an aggregate type
     * @throws SymbolException 
     */
    protected static boolean isAggregateType(ISymbol symbol) throws SymbolException
    {
        if (symbol.getKind() == SymbolKinds.AGGREGATE_TYPE)
        {
            return true;
        }

        return false;
    }

    /**
     * Return true if the specified type represents an integer type.
     *
     * @param type the type symbol to test
     * @return true if the specified type represents an integer type
     * @throws DebugException
     */
    protected static boolean isIntegerType(ITypeSymbol type) throws DebugException
    {
        // Integer-ness is decided on the unqualified type, so a qualified integer type still
        // counts.
        type = type.getUnqualifiedType();

        if (type.isBaseTypeSymbol())
        {
            Encoding encoding = type.asBaseTypeSymbol().getEncoding();

            // Boolean and both char encodings count as integers. Every other encoding, such as
            // FLOAT, falls through to the enumeration check.
            switch (encoding)
            {
                case BOOLEAN:
                case SIGNED:
                case UNSIGNED:
                case SIGNED_CHAR:
                case UNSIGNED_CHAR:
                    return true;
                default:
                    break;
            }
        }

        // A base type with a non-integer encoding reaches this line and returns false, because it
        // is not an enumeration.
        return type.isEnumerationTypeSymbol();
    }

    /**
     * Return the size of the specified type in bits.
     *
     * @param context the context used for symbol lookups
     * @param type the type to query
     * @return the size of specified type
     * @throws DebugException
     */
    protected static int typeSize(ISymbolContext context, ITypeSymbol type) throws DebugException
    {
        // The size comes from the underlying type, not the type as given.
        type = type.getUnderlyingType();

        if (type.hasSizeInBits())
        {
            // The result is in bits, so an 8-byte type gives 64. The long is narrowed to int.
            return (int)type.getSizeInBits(context).readTypedAsLong(context.getExecutionContext());
        }

        // A container size is consulted only when no plain size is recorded.
        if (type.hasContainerSizeInBits())
        {
            return (int)type.getContainerSizeInBits(context).readTypedAsLong(context.getExecutionContext());
        }
        else if (isPointerType(type))
        {
            return 32; // Default is always 32bits
        }

        // This is an unchecked exception, so a caller catching only DebugException will not stop
        // it.
        throw new UnsupportedOperationException("Unable to determine the size of symbol " + type.toString()); //$NON-NLS-1$
    }

    /**
     * Return the encoding of the specified type.
     *
     * @param type the type to query
     * @return the encoding of specified type
     * @throws DebugException
     */
    protected static Encoding typeEncoding(ITypeSymbol type) throws DebugException
    {
        // Encoding is decided on the underlying type. isPointerType and isArrayType do no
        // unwrapping of their own.
        type = type.getUnderlyingType();

        if (type.isBaseTypeSymbol())
        {
            return type.asBaseTypeSymbol().getEncoding();
        }
        else if (isPointerType(type))
        {
            // Pointers and arrays both report ADDRESS, so callers cannot tell them apart by
            // encoding.
            return Encoding.ADDRESS;
        }
        else if (isArrayType(type))
        {
            return Encoding.ADDRESS;
        }

        // This is unchecked, like the typeSize failure.
        throw new UnsupportedOperationException("unable to determine the encoding of symbol " + type.toString()); //$NON-NLS-1$
    }

    /**
     * Return a signed value as unsigned value.
     *
     * @param value the byte to convert to an unsigned integer
     * @return the signed byte as an unsigned byte
     */
    protected short unsigned(byte value)
    {
        short extended = value;
        // Widening sign-extends first, so (byte)-1 becomes 0xFFFF; the mask then leaves 255. A
        // short holds the full 0..255 range.
        return (short)(extended & 0xFF);
    }

    /**
     * Return a signed value as an unsigned value.
     *
     * @param value the short to convert to an unsigned integer
     * @return the signed short as an unsigned short
     */
    protected int unsigned(short value)
    {
        int extended = value;
        // (short)-1 widens to 0xFFFFFFFF, and the mask leaves 65535. The result needs an int
        // because that value does not fit in a short.
        return extended & 0xFFFF;
    }

    /**
     * Return a signed value as an unsigned value.
     *
     * @param value the integer to convert to an unsigned long
     * @return the signed integer as an unsigned integer
     */
    protected long unsigned(int value)
    {
        long extended = value;
        // The L suffix matters here. Without it, 0xFFFFFFFF is the int -1, which widens back to
        // all ones and keeps the sign. With it, -1 becomes 4294967295.
        return (extended & 0xFFFFFFFFL);
    }

    /**
     * Return a signed value as an unsigned value.
     *
     * @param value the long value
     * @return the value unchanged
     */
    protected long unsigned(long value)
    {
        // There is no wider primitive, so the bits come back unchanged and -1 stays -1. Callers
        // must treat the result as unsigned themselves.
        return value;
    }

    /**
     * Return a signed value as an unsigned value.
     *
     * @param value the BigInteger value
     * @return the value unchanged
     */
    protected BigInteger unsigned(BigInteger value)
    {
        // The value is returned as is, so a negative BigInteger stays negative.
        return value;
    }

    /**
     * Create a pointer type for the specified type using the specified context.
     *
     * @param baseType the pointer base type
     * @param context the symbol context used to determine the pointer size
     * @return a pointer type
     * @throws PropertyException 
     * @throws DebugException 
     */
    protected ITypeSymbol createPointerType(ITypeSymbol baseType, ISymbolContext context) throws PropertyException, DebugException
    {
        return SymbolUtil.getPointer(baseType, context);
    }

    /**
     * Checks if the specified value has a location where it also exists.
     *
     * @param exprVal the value to test
     * @throws ExpressionEvalException if the value does not have a location where it exists
     */
    protected void checkExists(IExpressionValue exprVal) throws ExpressionEvalException
    {
        ILocation.LocationKind kind = exprVal.getLocation().getKind();

        // LOCATION_NONE and LOCATION_UNREADABLE share one message, and LOCATION_NOT_ALIVE has its
        // own. Every other kind passes silently.
        switch (kind)
        {
            case LOCATION_NONE:
            case LOCATION_UNREADABLE:
                throw new ExpressionEvalException(Messages.LOCATION_NOT_PRESENT);
            case LOCATION_NOT_ALIVE:
                throw new ExpressionEvalException(Messages.LOCATION_NOT_ALIVE);
            default:
                return;
        }
    }
}
