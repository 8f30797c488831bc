package com.belbelio.debug.dtsl.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/**
 * Fast Models trace records: a preamble of type and length, then fields of type, length and
 * payload.
 */
@SuppressWarnings("deprecation")
public class FMTraceRecordTest
{
    @Test
    public void fieldsAfterALongStringAreFound() throws Exception
    {
        // A string field of 128 bytes (length byte 0x80), then an int field holding 0x1234.
        byte[] buf = new byte[2 + 2 + 128 + 2 + 2];
        buf[0] = 0x20;
        buf[1] = (byte) buf.length;
        buf[2] = 0x16;
        buf[3] = (byte) 0x80;
        Arrays.fill(buf, 4, 132, (byte) 'a');
        buf[132] = 0x02;
        buf[133] = 2;
        buf[134] = 0x34;
        buf[135] = 0x12;
        FMTraceRecord record = new FMTraceRecord(buf);

        assertEquals(128, record.getTraceString(0).length());
        assertEquals(0x1234, record.getTraceInt(1));
    }

    @Test
    public void aRecordShorterThanItsFirstFieldHeaderIsInvalid()
    {
        assertFalse(new FMTraceRecord(new byte[] { 0x20, 3, 0x02 }).checkValidRecord());
    }
}
