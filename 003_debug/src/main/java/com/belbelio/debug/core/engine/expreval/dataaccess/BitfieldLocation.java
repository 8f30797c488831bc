package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;

/**
 * A bitfield location is a subset of a location. It modifies the size of the location to be equal
 * to the size of the bitfield (in bits). When this object is read or written to, the container's
 * updated behaviour is used transparently. A bitfield location usually has a member symbol parent.
 */
public class BitfieldLocation extends AbstractLocation implements ILocation
{
    /**
     * anon is the containing location, and all reads and writes go through it as whole-container
     * accesses.
     */
    private ILocation anon;

    private boolean signed;

    /**
     * Creates a {@link BitfieldLocation}.
     * @param anon the container.
     * @param offsetInContainer the offset inside the container (in bits)
     * @param sizeInBits the size of the location. This size fills the container (in bits)
     */
    public BitfieldLocation(ILocation anon, long offsetInContainer, long sizeInBits, boolean signed) throws DebugException
    {
        // Offset and size are bit counts within anon, with the offset counted from the most
        // significant end of anon's big-endian bytes.
        super(anon.getContainerSize(), sizeInBits, offsetInContainer);
        this.anon = anon;
        this.signed = signed;
    }

    @Override
    public LocationKind getKind()
    {
        // The kind, and therefore lvalue status, follows the container.
        return anon.getKind();
    }

    /**
     * Writes the data to the element, ensuring it modifies only the specified bits
     * when writing.
     * 
     * @param data the value to write; it is truncated from the left if longer than the bitfield.
     */
    @Override
    public void writeTyped(IExecutionContext execContext, byte[] data, int wordSize) throws DebugException, TargetException
    {
        // Read the data that is containing our bits
        final int anonSizeInBytes = (int) anon.getSize()/8;
        // This is a read-modify-write. The whole container is read and written back with the same
        // word size, so any container byteswap is applied and undone alike, and bits outside the
        // field keep their values.
        byte[] original = anon.readTyped(execContext, anonSizeInBytes);

        // If the data length is greater than the byte size of the field truncate left bytes
        final int byteLength = (int) (getSize()+7)/8;
        // This keeps the rightmost ceil(size / 8) bytes of data, e.g. 2 bytes for a 9-bit field.
        if (byteLength != data.length)
        {
            data = data.length > byteLength
                    ? Arrays.copyOfRange(data, data.length - byteLength, data.length)
                    : ByteManipulator.insertLeadingZeroes(data, byteLength - data.length);
        }

        // We now need to the position the data correctly in the row
        final int bitsOnRight = (int) (original.length*8 - getOffset() - getSize());
        // bitsOnRight counts the container bits below the field. A 32-bit container with offset 3
        // and size 6 gives 23.
        data = ByteManipulator.shiftArrayLeftWithZeroPadding(data, bitsOnRight);
        if (data.length > original.length)
        {
            // If shifting made the array longer than the container, its extra leading byte is
            // dropped.
            data = Arrays.copyOfRange(data, 1, data.length);
        }
        
        // Pad the data with zeroes
        data = ByteManipulator.insertLeadingZeroes(data, original.length-data.length);

        // Fetch the mask and apply it to the original data, and OR the modified data ready to write back
        final byte[] mask = ByteManipulator.createBitMask((int) getSize(), (int) getOffset(), original.length*8);
        // This clears the field's bits in the container copy, then ORs in the positioned value.
        ByteManipulator.andNot(original, mask);
        ByteManipulator.or(original, data);

        // Write the modified the data
        anon.writeTyped(execContext, original, anonSizeInBytes);
    }


    /**
     * There's bizarrely no bitfield reverseEndian that can understand different sizes.
     * If this operation has not already be done above the next layer up it will wreak
     * havoc.
     */
    protected boolean byteswapIfNecessary()
    {
        return false;
    }

    @Override
    public IAddress getAddress() throws DebugException
    {
        // The result is anon's address plus anon's own offset in whole bytes; this field's bit
        // offset is not added.
        return anon.getAddress().addOffset(anon.getOffset()/8);
    }

    /**
     * Returns just the right bytes, and only one extra byte if not aligned.
     */
    @Override
    protected byte[] readRawData(IExecutionContext execContext, long containerSize, long offset)
            throws DebugException
    {
        // Read the data that is containing our bits
        final int anonSizeInBytes = (int) anon.getSize()/8;
        byte[] ba = anon.readTyped(execContext, anonSizeInBytes);
        // Here containerSize and offset are byte counts coming from readTyped. A request for the
        // whole container at byte 0 returns the container bytes as read.
        if (ba.length == containerSize && offset == 0) {
            return ba;
        }
        else if (ba.length < containerSize + offset) {
            throw new DebugException(Messages.COULD_NOT_READ_BITFIELD);
        }
        // E.g. a 4-byte container with 2 bytes requested at offset 1 returns bytes 1 and 2.
        return Arrays.copyOfRange(ba, (int) offset, (int) (offset + containerSize));
    }

    @Override
    public String toString()
    {
        try
        {
            return "Bitfield(size = " + getSize() + ", " + "offsetInObject = "
                    + getOffset() + ", " + "container = " + anon + ")";
        }
        catch (DebugException e)
        {
            return "Bitfield(debugexception)";
        }
    }

    /**
     * If this is a signed bitfield.
     */
    @Override
    protected boolean isSigned()
    {
        return this.signed;
    }
    
    /**
     * Returns the address of the containing byte, followed by the bit range if not byte aligned.
     */
    @Override
    public String getLocationAsString() throws DebugException, TargetException
    {
        // The bit offset combines anon's and this field's offsets. For 8 + 3 = 11 and a 6-bit
        // field, the text is the address plus 1 followed by "[3..8]", or "[3]" for 1 bit.
        // Byte-aligned fields show only the address.
        long bitOffset = anon.getOffset() + getOffset();
        StringBuilder sb = new StringBuilder();
        
        sb.append(anon.getAddress().addOffset(bitOffset/8).toString());

        if ((bitOffset % 8) != 0) 
        {
            sb.append("[");
            sb.append(bitOffset % 8);
            if (getSize() > 1)
            {
                sb.append("..");
                sb.append((bitOffset % 8) + getSize() - 1);
            }
            sb.append("]");
        }

        return sb.toString();
    }

}
