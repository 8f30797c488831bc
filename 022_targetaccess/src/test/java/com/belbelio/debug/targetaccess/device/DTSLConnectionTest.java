/*
 * Checks that a DTSLConnection whose underlying connection refuses to connect reports the refusal
 * as a DebugException, disconnects that connection and can be tried again. A dynamic proxy
 * replaces the IConnection that createConnection would build; its connect throws the same
 * DTSLException every time, and it records any disconnect call in closed.
 */
package com.belbelio.debug.targetaccess.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConnection;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class DTSLConnectionTest
{
    /**
     * A single instance, so assertSame can check that the DebugException wraps exactly what
     * connect threw.
     */
    private final DTSLException refused = new DTSLException("refused");

    /**
     * Set by the first call named disconnect and kept true after that because of the |=.
     */
    private boolean closed;

    private final IConnection failing = (IConnection) Proxy.newProxyInstance(IConnection.class.getClassLoader(),
            new Class<?>[] { IConnection.class }, (proxy, method, args) -> {
                if (method.getName().equals("connect"))
                {
                    throw refused;
                }
                closed |= method.getName().equals("disconnect");
                return null;
            });

    /**
     * Overriding createConnection makes connect work on the proxy.
     */
    private final DTSLConnection connection = new DTSLConnection()
    {
        @Override
        IConnection createConnection(ConnectionProperties properties)
        {
            return failing;
        }
    };

    @Test
    public void failedConnectClosesTheConnectionAndCanBeRetried() throws Exception
    {
        ConnectionProperties properties = new ConnectionProperties();
        // The second round shows that a failed connect leaves no state that blocks another
        // attempt; both rounds must fail the same way.
        for (int attempt = 0; attempt < 2; attempt++)
        {
            try
            {
                connection.connect(properties);
                // Reached only if connect returned normally, so the refusal was lost.
                fail();
            }
            catch (DebugException e)
            {
                assertSame(refused, e.getCause());
            }
        }
        // After both failures the connection must not count as connected, and disconnect must have
        // reached the refused connection at least once.
        assertFalse(connection.isConnected());
        assertTrue(closed);
    }
}
