/*
 * Writes a minimal RDDI configuration to a temporary file and opens an RDDIConnection on it
 * without connecting. It then checks that adding a debug event observer is refused with the
 * NO_CONNECTION message.
 */
package com.belbelio.debug.dtsl.rddi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An RDDI connection opened on a configuration file, through the default RDDI factory.
 */
public class RDDIConnectionTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesDebugEventObserverBeforeConnect() throws Exception
    {
        File config = tmp.newFile("target.rvc");
        Files.write(config.toPath(), "<rddi type=\"rddi-debug-rvi\"/>".getBytes(StandardCharsets.UTF_8));
        RDDIConnection connection = new RDDIConnection(config.getPath(), null);
        try
        {
            connection.addDebugEventObserver(null);
            fail("observer added without a connection");
        }
        catch (DTSLException e)
        {
            // assertSame compares the message object itself, so the test passes only for that
            // exact Messages constant, not for any equal text.
            assertSame(Messages.NO_CONNECTION, e.getFormattedMessage().getMessage());
        }
        finally
        {
            // The finally block calls disconnect on every path, including a failed assertion.
            connection.disconnect();
        }
    }
}
