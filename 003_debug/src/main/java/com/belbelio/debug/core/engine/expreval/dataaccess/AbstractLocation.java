package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;
import java.util.List;

/**
 * Base for locations whose size and offset are counted in bits. Values pass through this class as
 * big-endian byte arrays, first byte most significant, whatever the target's byte order.
 */
public abstract class AbstractLocation implements ILocation
{
    // All target values must be readable to and from a byte[] in big-endian format
    protected final static ByteOrder INTERNAL_BYTE_ORDER = ByteOrder.BE8;
    /**
     * The container size is fixed at construction. Offset and size are in bits and can be changed
     * later through the setters.
     */
    private final long containerSize;
    private long offset;
    private long size;

    public AbstractLocation(long containerSize, long size, long offset)
    {
        this.containerSize = containerSize;
        this.offset = offset;
        this.size = size;
    }


    /**
     * Can be overridden by subclasses where an address can be calculated.
     * 
     * @return The address of this Location if supported by subclass else an Exception.
     */
    @Override
    public IAddress getAddress() throws DebugException 
    {
        throw new UnsupportedOperationException ("The extender of this adapter did not implement this method");
    }

    /**
     * Can be overridden by subclasses where an address can be calculated.
     * 
     * @return The MemoryAccess of this Location if supported by subclass else an Exception.
     */
    public IMemoryAccess getMemoryAccess() throws DebugException 
    {
        throw new UnsupportedOperationException ("The extender of this adapter did not implement this method");
    }


    @Override
    public long getContainerSize()
    {
        return containerSize;
    }

    @Override
    public long getOffset() throws DebugException
    {
        return offset;
    }

    @Override
    public void setOffset(long offset)
    {
        this.offset = offset;
    }

    @Override
    public void setSize(long sizeInBits)
    {
        size = sizeInBits;
    }
    
    /**
     * Can be overridden by subclasses where an address can be calculated.
     * 
     * @return The register of this Location if supported by subclass else an Exception.
     */
    @Override
    public IRegister getRegister() throws DebugException 
    {
        throw new UnsupportedOperationException ("The extender of this adapter did not implement this method");
    }

    @Override
    public long getSize() throws DebugException
    {
        return size;
    }


    /**
     * @return a list of writeable locations if one is presented with an array or
     *         struct, or a list containing this location if it is writeable or throws.
     */
    @Override
    public List<ILocation> listLocations() throws DebugException, IllegalAccessError 
    {
        throw new UnsupportedOperationException ("The extender of this adapter did not implement this method");
    }
    
    /**
     * This method reads the location and returns its entire contents fetched from memory.
     * This may be smaller or larger than the size described by {@link #getSize()}. It is necessary
     * subsequently to byteswap or truncate this data to something palatable for a typed read.
     * It is typical that the data returned is larger than the size implies.
     * <p>It is critical to fix the endianness of the value if it is not in native format
     * at this stage because of the complexities of later trimming and byteswapping
     * the array for primitive values. 
     * <p>Read performs large but consistent reads regardless of what you have asked for.
     * Associated unaligned reads can fail for some addressing modes, and for alignment
     * constraint  problems, but aligning across the entire size so reads long words
     * for everything less than or equal to a long word may be a good approach if issues
     * arise. 
     */
    protected byte[] readRawData(IExecutionContext execContext, long containerSize, long offset) throws DebugException {
        throw new UnsupportedOperationException();
    }

    /**
     * Return the trimmed byte array that is right for a primitive type.
     * @param wordSize is the primitive word size element to read before possibly
     * byteswapping the value represented by the byte array. Set to zero to bypass byteswapping.
     */
    @Override
    public byte[] readTyped(IExecutionContext execContext, int wordSize) throws DebugException, TargetException 
    {
        // Optimised for size zero scenario (e.g. void * on RVCT for pointers to unknown types, pointers to incomplete types etc.)
        if (getSize() == 0)
        {
            // A zero-size location reads as an empty array, and readRawData is never called for
            // it.
            return new byte[0];
        }

        // Read the array of containing bytes
        long size = 1 + (getSize() + getOffset() - 1)/8 - getOffset()/8;
        // This is the number of bytes the bit range spans, read from its starting byte. E.g.
        // offset 3 and size 6 cover bits 3..8: 1 + 8/8 - 0 = 2 bytes from byte 0.
        byte[] data = readRawData(execContext, size, getOffset()/8);

        // Position the array at the start of the element (shift right, and possibly drop MSB)
        byte shift = (byte) ((8 - (getOffset() + getSize())%8)%8);
        // The shift moves the field's last bit to bit 0 of the last byte. Offset 3 and size 6 give
        // (8 - 9 % 8) % 8 = 7.
        if (shift != 0)
        {
            ByteManipulator.shiftArrayRight(data, shift);

            /*
             * If the size in bits of the array is different to the size we need then drop the MSB.
             */
            if (data.length*8 - getSize() >= 8)
            {
                // After the shift, the leading byte holds no field bits when 8 or more bits are
                // spare. Two bytes for a 6-bit field leave 10 spare, so one byte is dropped.
                data = Arrays.copyOfRange(data, 1, data.length);
            }
        }

        // Sign extend (signed) or pad with zeroes (unsigned)
        byte extra = (byte)((8 - (int) getSize()%8)%8);
        // extra is the number of unused high bits in the first byte, e.g. 2 for a 6-bit field, and
        // bit 7 - extra is the field's top bit. A 1-bit field is zero-padded even when signed.
        if (extra != 0 && isSigned() && getSize() > 1)
        {
            if ((data[0] & (1 << (7 - extra))) == 0)
            {
                // If the MSB is 0 (low)
                data[0] &= ((1 << (8 - extra)) - 1);
            }
            else
            {
                // If the MSB is 1 (high)
                data[0] |= (255 - ((1 << (8 - extra)) - 1));
            }
        }
        else if (extra != 0) // Unsigned types
        {
            // This clears the unused high bits for unsigned fields and for 1-bit signed fields.
            data[0] &= ((1 << (8 - extra)) - 1);
        }

        // Swapping comes after trimming so that the word size applies to the value bytes, not to
        // the raw read.
        byteswapIfNecessary(data, wordSize);

        return data;
    }

    /**
     * @param data is the trimmed array from the location before potentially starting to retype
     * for assignment, casting to a different size, or byteswapping for a different endian.
     * @param wordSize is the number of bytes in the field that contains this location.
     * Note that no byteswapping occurs if this equals zero.
     * @throws DebugException
     */
    protected void byteswapIfNecessary(byte[] data, final int wordSize) throws DebugException
    {
        // Byte swapping required if coming from the container is in non-native format
        boolean byteswap = getContainerEndian().isBigEndianData() ^ INTERNAL_BYTE_ORDER.isBigEndianData();

        // Convert the retrieved odd-sized byte array to the representation in the container
        if (byteswap && (wordSize > 0)) {
            // With the default getContainerEndian both sides are BE8, so this swaps only when a
            // subclass reports another container order. A word size of zero always skips it.
            ByteManipulator.reverseEndian(wordSize, data);
        }
    }


    /*
     * ToDo : Method could take a parameter to return early if a write operation fails an assert.
     * It would do this if the caller passed an expression object instead of TypeKind.
     * The assert method would need to be pure virtual to be ISO safe.
     */
    @Override
    public boolean isLvalue() throws DebugException
    {
        // Any kind not listed below counts as an lvalue.
        LocationKind kind = getKind();
        switch (kind)
        {
            case LOCATION_NONE:
            case LOCATION_NOT_ALIVE:
            case LOCATION_VALUE:
            case LOCATION_ADDRESS_VALUE:
            case LOCATION_UNREADABLE:
            {
                return false;
            }
            default:
            {
                // location is lvalue
                return true;
            }
        }
    }


    /*
     * ToDo : Method could take a parameter to return early if a read operation fails an assert.
     * It would do this if the caller passed an expression object instead of TypeKind.
     * The assert method would need to be pure virtual to be ISO safe.
     */
    public boolean isReadable() throws DebugException 
    {
        LocationKind kind = getKind();
        switch (kind)
        {
            case LOCATION_NONE:
            case LOCATION_NOT_ALIVE:
            case LOCATION_UNREADABLE:
            {
                return false;
            }
            default:
            {
                return true;
            }
        }
    }


    /*
     * This method information is here for info only; it is possible that there is an assumed conversion
     * in the symbol container. To declare a location as unwriteable, implement a subclass that overrides
     * writeTyped() - for example ConstantLocation.
     */
    @Override
    public ByteOrder getContainerEndian()
    {
        // Subclasses whose target data is not big-endian override this so that byteswapIfNecessary
        // swaps.
        return INTERNAL_BYTE_ORDER;
    }

    /**
     * Helper method for subclasses whose containers have a different size to the value they represent.
     * e.g. Bitfield containers. This method should be used to trim or pad the array to the size of the target field.
     * 
     * @param bits number of bits trimmed or padded field must equal, such that typed reads will return a trimmed or
     *            padded array that will represent the size of the field with no further byte manipulation.
     *            This is regardless of the underlying object size of the value, whether it is a pointer or a
     *            primitive. If the value of bits is zero (size of void data) the length of the array will be zero.
     * @param data to be trimmed or padded.
     * @return a version of field padded or trimmed to the value of bits. It is ready to return in a typed read
     * or used for write except for subclasses who want to do further byteswapping or sign/zero padding for
     * these cases.
     */
    protected byte[] fixToContainerSize(byte[] data, int bits) {
        // Bring the data in line with the container; ptr or size can change arrayLength.
        // It is possible for zero bit data to pass through here, which starts off size zero.
        // Optimisation for size zero scenario (e.g. void data, pointers to unknown types, pointers to incomplete types etc.)
        int arrayLength = bits / 8 + ((bits % 8 == 0) ? 0 : 1);
        // ptr or size can change arrayLength.
        byte[] dataToWrite;
        // The target length is bits rounded up to whole bytes, so 12 bits gives 2. Longer data
        // keeps its rightmost, least significant bytes. Shorter data is zero-extended on the left,
        // never sign-extended, and 0 bits gives an empty array.
        if (data.length > arrayLength) {
            dataToWrite = Arrays.copyOfRange(data, data.length - arrayLength, data.length);
        }
        else if (arrayLength > data.length) {
            dataToWrite = extendArrayLeft(data, arrayLength);
        }
        else {
            // a copy has been made anyway because maybe we want to mess up data
            dataToWrite = Arrays.copyOf(data, data.length);
        }
        // Every branch builds a new array, so callers can change the result without touching data.
        return dataToWrite;
    }


    /**
     * Helper method that fixes the array to the size of the container. If necessary then it simply extends the array to the right
     * length, but may also trim down oversized data extending to the container size exactly.
     * 
     * @param bits of the container which is size of the container to write to.
     * @param data to be manipulated
     * @return a version of field padded or trimmed to exactly use the size of the container, not the type it represents.
     */
    protected byte[] extendToContainer(byte[] data, long bits) {
        // Bring the data in line with the container; ptr or size can change arrayLength.
        byte[] dataToWrite;
        if (bits / 8 < data.length) {
            // This keeps one byte more than bits / 8. For 32 bits and 8 bytes of data, the last 5
            // bytes are kept.
            int arrayLength = (int) ((bits / 8) + 1); // Fairly arbitrary fix, but best we can do when not working bitwise for primitive types.
            dataToWrite = Arrays.copyOfRange(data, data.length - arrayLength, data.length);
        }
        else if ((bits / 8) > data.length) {
            // Padding uses bits / 8 rounded down, so 12 bits pads only to 1 byte.
            int arrayLength = (int) (bits / 8);
            dataToWrite = extendArrayLeft(data, arrayLength);
        }
        else {
            // a copy has been made anyway because maybe we want to mess up data
            dataToWrite = Arrays.copyOf(data, data.length);
        }
        return dataToWrite;
    }


    /**
     * Helper protected method to extend an array of bytes and place the original array to the right,
     * so the functionality is endian agnostic (but not sign agnostic).
     * 
     * @param oldArray to extend
     * @return newly sized array with old data to the right, left padded with zeroes.
     */
    protected byte[] extendArrayLeft(byte[] oldArray, int newLength) {
        // newLength must be at least oldArray.length, otherwise the index goes negative and the
        // copy throws.
        byte[] newArray = new byte[newLength];
        for (int i = 0; i < oldArray.length; i++) {
            newArray[i + (newLength - oldArray.length)] = oldArray[i];
        }
        return newArray;
    }


    /**
     * Helper protected method to extend an array of bytes and place the original array to the left,
     * so the functionality is endian agnostic (but not sign agnostic).
     * 
     * @param oldArray
     * @return new array (to new length) with old data to the left, right padded with zeroes.
     */
    protected byte[] extendArray(byte[] oldArray, int newLength) {
        byte[] newArray = new byte[newLength];
        // This throws IndexOutOfBoundsException if newLength is less than oldArray.length.
        System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
        return newArray;
    }


    protected boolean isSigned() 
    {
        // Locations are unsigned unless a subclass overrides this. readTyped uses it to choose
        // between sign extension and zero padding.
        return false;
    }


    /**
     * This starts the string. Default is to return an empty string.
     */
    public String getLocationAsString() throws DebugException, TargetException
    {
        return "";
    }
}
