package com.belbelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HexNumberHelperTest
{
    @Test
    public void parsesHexAndDecimalUnsigned()
    {
        assertEquals(0x8000L, HexNumberHelper.parseAddressToLong("0x8000"));
        assertEquals(0xABCDL, HexNumberHelper.parseAddressToLong(" 0XabCd "));
        assertEquals(32L, HexNumberHelper.parseAddressToLong("32"));
        assertEquals(-1L, HexNumberHelper.parseAddressToLong("0xFFFFFFFFFFFFFFFF"));
        assertEquals(-1, HexNumberHelper.parseAddressToInt("0xFFFFFFFF"));
        for (final String bad : new String[] { "0x", "8000h", "0x1FFFFFFFF" })
        {
            try
            {
                HexNumberHelper.parseAddressToInt(bad);
                fail(bad + " was accepted");
            }
            catch (NumberFormatException expected)
            {
                // not a 32-bit number
            }
        }
    }

    @Test
    public void formatsUnsignedWithTheTypesWidth()
    {
        assertEquals("0x1F", HexNumberHelper.longToHexString(31));
        assertEquals("0x0000001F", HexNumberHelper.longToHexString(31, 8));
        assertEquals("0xFFFFFFFFFFFFFFFE", HexNumberHelper.longToHexString(-2, 2));
        assertEquals("0xFF", HexNumberHelper.toHexString((byte) -1));
        assertEquals("0x8000", HexNumberHelper.toHexString((short) 0x8000));
        assertEquals("0xFFFFFFFF", HexNumberHelper.toHexString(-1));
        assertEquals("0x0000000000000010", HexNumberHelper.toHexString(16L));
    }
}
