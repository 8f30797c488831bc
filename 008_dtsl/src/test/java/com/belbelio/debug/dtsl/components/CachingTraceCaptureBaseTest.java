/*
 * Checks that a read the cache of a CachingTraceCaptureBase refuses is fetched from the device as
 * one call covering the whole requested range.
 */
package com.belbelio.debug.dtsl.components;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.dtsl.impl.DataPipeline;

import java.nio.ByteBuffer;

import org.junit.Test;

public class CachingTraceCaptureBaseTest
{
    @Test
    public void aRefusedCacheReadFetchesTheRangeOnceFromTheDevice() throws Exception
    {
        // Slot 0 counts device reads, and slots 1 and 2 keep the position and size of the first
        // read; it is an array so the anonymous subclass can write to it.
        final long[] read = new long[3];
        CachingTraceCaptureBase capture = new CachingTraceCaptureBase(null, "capture", 16, 16)
        {
            @Override
            protected ByteBuffer readFromTraceDevice(long position, long size)
            {
                // The post-increment lets the first call through and fails on any later one.
                if (read[0]++ > 0)
                    throw new AssertionError("range read again from the device");
                read[1] = position;
                read[2] = size;
                return ByteBuffer.allocate((int) size);
            }
        };
        // The 32 bytes run past the 16-byte cache, so the cache refuses the read.
        capture.getDataFromBuffer(new DataPipeline(0, 32));
        assertEquals(0, read[1]);
        assertEquals(32, read[2]);
    }
}
