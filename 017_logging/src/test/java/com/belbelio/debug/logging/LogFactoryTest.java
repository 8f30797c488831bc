/*
 * Checks LogFactory's console appender and its level switch: messages go to one of two streams
 * depending on level, and changeLogLevel accepts level names in lower or upper case and refuses
 * unknown ones. Each test ends with resetLogging so that appenders and levels do not carry over.
 */
package com.belbelio.debug.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.FormattedException;
import com.belbelio.util.Platform;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;

public class LogFactoryTest
{
    @After
    public void reset()
    {
        LogFactory.resetLogging();
    }

    @Test
    public void logLevelOptionDecidesWhatReachesTheConsole() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        LogFactory.resetLogging();
        LogFactory.addConsoleAppender(out, err);
        Log log = LogFactory.getLog(LogFactoryTest.class);

        // At debug level a debug line reaches the first stream.
        LogFactory.changeLogLevel("debug");
        log.debug("shown");
        LogFactory.changeLogLevel("INFO");
        // After the switch to INFO, this debug line is filtered out.
        log.debug("hidden");
        log.warn(new UnlocalisedMessage("careful"));
        log.info(new UnlocalisedMessage("plain"));

        assertTrue(out.toString(), out.toString().contains(" - shown"));
        assertFalse(out.toString(), out.toString().contains("hidden"));
        // The info message is written as bare text plus a line separator, starting a fresh line
        // with no prefix, unlike the debug line and its ' - ' prefix.
        assertTrue(out.toString(), out.toString().endsWith(Platform.LS + "plain" + Platform.LS));
        // The warning goes to the second stream, not the first.
        assertTrue(err.toString(), err.toString().contains("careful"));
    }

    @Test
    public void unknownOptionThatIsNoFileIsRefused()
    {
        try
        {
            LogFactory.changeLogLevel("no-such-level");
            fail();
        }
        catch (FormattedException e)
        {
            // The formatted error must name the option it refused.
            assertTrue(e.getMessage(), ConsoleFormatter.getInstance().error(e).contains("no-such-level"));
        }
    }
}
