package com.belbelio.debug.targetaccess.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belbelio.debug.core.engine.connection.Connection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IRootTargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DTSLConnectionTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A real connection, joined as the command line joins it: a probe configuration file with
     * one core runs through DTSL and the probe to the licence check, which refuses.
     */
    @Test
    public void realConnectionEndsWithLicenceRefusal() throws Exception
    {
        File config = folder.newFile("board.rvc");
        Files.write(config.toPath(), ("<RVConfigUtility><rddi type=\"rddi-debug-rvi\"/>"
                + "<device name=\"Cortex-M3\"/></RVConfigUtility>").getBytes("UTF-8"));
        ConnectionProperties properties = new ConnectionProperties();
        properties.setProperty(ConnectionProperties.CONFIGURATION, config.getPath());

        IRootTargetConnection root = TargetConnectionFactory.createTargetConnection();
        root.connect(properties);
        try
        {
            List<ITargetConnection> devices = root.discoverDevices();
            assertEquals(1, devices.size());
            assertEquals("Cortex-M3", devices.get(0).getName());
            Connection connection = new Connection(devices.get(0));
            try
            {
                connection.connect(properties);
                fail();
            }
            catch (DebugException e)
            {
                assertEquals(Messages.LICENSE_ERROR.format("No licence is available for connection types [dstream]").getLocalisedValue(),
                        e.getLocalizedMessage());
            }
        }
        finally
        {
            root.disconnect();
        }
    }
}
