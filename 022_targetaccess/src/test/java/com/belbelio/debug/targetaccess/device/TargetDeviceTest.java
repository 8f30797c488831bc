/*
 * Checks that TargetDevice.connect, on a device whose openConn throws, wraps that DTSLException in
 * a DebugException and gives the same result when called again. fake builds a dynamic proxy of one
 * interface around a handler. The root connection reports GDB as its type, and the device answers
 * id 1 and the name "device".
 */
package com.belbelio.debug.targetaccess.device;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionType;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class TargetDeviceTest
{
    private final DTSLException unreachable = new DTSLException("unreachable");

    /**
     * The proxy implements only type, and the cast gives callers that interface directly.
     */
    private static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler handler)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    @Test
    public void connectToAnUnreachableDeviceCanBeRetried() throws Exception
    {
        // Only getConnectionType has an answer; every other method returns null.
        IRootConnection root = fake(IRootConnection.class,
                (proxy, method, args) -> method.getName().equals("getConnectionType") ? ConnectionType.GDB : null);
        IDevice device = fake(IDevice.class, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "openConn":
                    // Each open attempt throws the same instance, so assertSame can match the
                    // cause.
                    throw unreachable;
                case "getID":
                    return 1;
                case "getName":
                    return "device";
                default:
                    return null;
            }
        });
        TargetDevice target = new TargetDevice(root, device);
        // connect receives a connection whose methods all return null.
        IConnection connectable = fake(IConnection.class, (proxy, method, args) -> null);

        // A second attempt with the same cause shows that the first failure left no state that
        // changes the outcome.
        for (int attempt = 0; attempt < 2; attempt++)
        {
            try
            {
                target.connect(new ConnectionProperties(), connectable);
                fail();
            }
            catch (DebugException e)
            {
                assertSame(unreachable, e.getCause());
            }
        }
    }
}
