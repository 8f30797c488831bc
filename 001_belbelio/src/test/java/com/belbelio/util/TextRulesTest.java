package com.belbelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.regex.Pattern;

import org.junit.Test;

public class TextRulesTest
{
    @Test
    public void cEscapesAreExpanded() throws IOException
    {
        assertEquals("a\tb\nc\\d\"e\u0007A\u0000", UnEscaper.unEscape("a\\tb\\nc\\\\d\\\"e\\a\\x41\\0"));
        assertEquals("q", UnEscaper.unEscape("\\q"));
        assertEquals("C:\temp\\", Strings.expandEscapes("C:\\temp\\"));
        try
        {
            UnEscaper.unEscape("line\\");
            fail("a lone backslash at the end was accepted");
        }
        catch (IOException expected)
        {
            // incomplete escape
        }
    }

    @Test
    public void globsMatchWholeNames()
    {
        final Pattern pattern = Glob.compile("ma?n*.c", Pattern.CASE_INSENSITIVE);
        assertTrue(pattern.matcher("MAIN_loop.c").matches());
        assertFalse(pattern.matcher("main_loopxc").matches());
        assertFalse(pattern.matcher("xmain.c").matches());
        assertTrue(Glob.compile("r[0-9]", 0).matcher("r7").matches());
        assertFalse(Glob.compile("r[!0-9]", 0).matcher("r7").matches());
    }

    @Test
    public void byteSizesTakeBinaryUnits()
    {
        assertEquals(512 * 1024L, Units.ByteUnit.convertStringToBase("512k"));
        assertEquals(64L << 20, Units.ByteUnit.convertStringToBase("64MB"));
        assertEquals(4L << 30, Units.ByteUnit.convertStringToBase("4G"));
        assertEquals(4096L, Units.ByteUnit.convertStringToBase("4096"));
        try
        {
            Units.ByteUnit.convertStringToBase("lots");
            fail("a size without a number was accepted");
        }
        catch (IllegalArgumentException expected)
        {
            // no number
        }
    }
}
