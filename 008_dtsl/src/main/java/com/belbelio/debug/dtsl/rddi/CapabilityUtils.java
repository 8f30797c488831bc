package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.rddi.RDDI_CAP_ID;

import java.util.Arrays;

/**
 * Contains some utility functions for manipulating capabilities
 */
public class CapabilityUtils 
{
    /**
     * size is the initial buffer length in ints. The result is trimmed to the used length and is
     * never null.
     */
    public static int[] getCapabilitiesBlock(final IDevice device, 
                                             final RDDI_CAP_ID block,
                                             final int size)
    throws DTSLException
    {
        int[] capData = new int[size];
        int[] capDataUsed = new int[1];
        
        try 
        {
            device.getCapabilities(block, capData, capDataUsed);
        }
        catch (NativeException e) 
        {
        	// Any error other than 5 is passed on; for error 5 the
        	// request is retried with the size reported by RDDI.
            if ( e.getRDDIErrorCode() != 5) 
            {
                throw e;
            }
        	
            // retry using the returned size
            capData = new int[capDataUsed[0]];
            // Retried once only; a second failure propagates to the caller.
            device.getCapabilities(block, capData, capDataUsed);
        }
        
        // the used size is in bytes; round it up to whole words
        int blockSize = capDataUsed[0] / 4 + (capDataUsed[0] % 4 != 0 ? 1 : 0);
        // This only ever shrinks the buffer. For example, 10 used bytes give 2 + 1 = 3 words, so a
        // 30000-word buffer becomes 3 words. A used size of 0 gives an empty array.
        if (capData.length > blockSize)
        {
            // truncate unused bytes from the end of the buffer
            capData = Arrays.copyOf(capData, blockSize);
        }
        
        return capData;
    }


    /**
     * Extracts byte levels string data from the capability data
     * in the buffer.
     * @param capStringData
     * @return String data from the buffer
     */
    public static byte[] convertStringData(final int[] capStringData)
    {
        byte[] stringData = new byte[capStringData.length * 4];
        
        
        int dst=0;
        // Each int is unpacked low byte first: 0x00434241 gives the bytes 41 42 43 00. The output
        // is therefore four times the input length.
        for (int src = 0; src < capStringData.length; src++)
        {
            stringData[dst++] = (byte)( (capStringData[src]       ) & 0xff);
            stringData[dst++] = (byte)( (capStringData[src] >>  8 ) & 0xff);
            stringData[dst++] = (byte)( (capStringData[src] >> 16 ) & 0xff);
            stringData[dst++] = (byte)( (capStringData[src] >> 24 ) & 0xff);
        }
        
        return stringData;
    }


    /**
     * Extracts a String from the given position in the buffer.
     * @param buf
     * @param offset
     * @return The String at the given offset, up to the next NULL
     * character or the end of the buffer.
     */
    public static String extractString(final byte[] buf, final int offset)
    {
        int endPos = findNull(buf, offset);
        // Decodes with the platform default charset. offset must lie in 0..buf.length, and offset
        // == buf.length gives an empty string.
        return new String(buf, offset, endPos - offset);

        
    }

    /**
     * Finds the next NULL character in the buffer.
     * @param buf
     * @param startPos
     * @return Position of next NULL character
     */
    private static int findNull(final byte[] buf, final int startPos)
    {
        int pos;

        // Look for the terminating NULL
        for (pos = startPos; pos < buf.length; pos++)
        {
            if (buf[pos] == 0)
            {
                break;
            }
        }
        
        //In all cases this will be correct, in the case where the string isn't null terminated 
        //we will have found the end of the buffer and this is correct.
        return pos;
    }

}
