package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Arrays;

/**
 * The base class for Locations that are directly represented in an array of bytes. The actual
 * location kind here is left to be defined. That is what isLvalue and getKind do. If the
 * kind is <code>LOCATION_VALUE</code> then it is immutable.
 *  
 */
public abstract class AbstractLocationValue extends AbstractLocation
{
    /**
     * Constructor for a non-extended location. When extending the location then the use of
     * access to a container can be described by the exception-throwing interface.
     */
    public AbstractLocationValue(long containerSize, long size, long offset)
    {
        super(containerSize, size, offset);
    }


    @Override
    public LocationKind getKind()
    {
        // As LOCATION_VALUE, these locations are not lvalues under AbstractLocation.isLvalue
        // unless a subclass overrides getKind.
        return LocationKind.LOCATION_VALUE;
    }

    /**
     * This method reads the location and returns its entire contents.
     * This may be smaller or larger than the size described by {@link #getSize()}. It is necessary
     * subsequently to truncate this data to something palatable. It is typical that the data returned is
     * larger than the size implies.
     * <p>It is critical to fix the endianness of the value if it is not in native format
     * at this stage because of the complexities of later trimming and byteswapping it. 
     * <p>The read is deferred to the subclass through {@link #readTyped(long, long)}.
     * 
     * @return type which has not been slimmed down to the size.
     */
    @Override
    protected byte[] readRawData(IExecutionContext execContext, long containerSize, long offset)
    {
        // The execution context is not passed on, because the bytes come from the object itself.
        // This is why toString can read with a null context.
        return readTyped(containerSize, offset);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Container size :" + getContainerSize() + " , ");
        try
        {
            sb.append("Value :{");
            String delimeter = "";
            // A word size of zero skips byteswapping, so the bytes print in the internal
            // big-endian order. Any failure is rethrown unchecked.
            for (byte b : readTyped(null, 0))
            {
                sb.append(delimeter);
                sb.append(Byte.toString(b));
                delimeter = ",";
            }
            sb.append("} , ");
            sb.append("Size :" + getSize() + " , ");
            sb.append("Offset :" + getOffset() + " , ");

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }


    /**
     * <p>
     * Convert the array to the container size adjusting the array sensibly at the MSB if these differ.
     */
    protected byte[] getRawByteArray(long containerSize, long addr, byte[] value)
    {
        // containerSize and addr are in bits. Working on a copy leaves the caller's array
        // unchanged.
        byte[] rawContents = Arrays.copyOf(value, value.length);

        if (rawContents.length * 8 > containerSize || addr > containerSize)
        {
            throw new IllegalArgumentException("Supplied byte[] is longer than container size or"
                    + " offset exceeds container size");
        }

        //pad byte[] to container size if necessary
        if (rawContents.length < (containerSize / 8))
        {
            // This zero-pads on the left so the value sits in the least significant bytes. A
            // 2-byte value in a 32-bit container becomes 4 bytes, with the value in the last two.
            byte[] paddedContents = new byte[(int) containerSize / 8];

            int difference = paddedContents.length - rawContents.length;
            for (int i = 0; i < rawContents.length; ++i)
            {
                paddedContents[i + difference] = rawContents[i];
            }
            rawContents = paddedContents;
        }
        return rawContents;
    }

    protected abstract byte[] readTyped(long containerSize, long offset);
}
