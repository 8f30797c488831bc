/*
 * Gives extensions target facts read through a debugger connection. getArchitecture reads nothing
 * up front: it returns a new anonymous IArchitecture on each call.
 */
package com.belbelio.debug.os.extension.target;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.target.IArchitecture;
import com.belbelio.debug.extension.target.ITargetInformation;

public class TargetInformation implements ITargetInformation
{
    private final IConnection connection;

    public TargetInformation(IConnection connection)
    {
        this.connection = connection;
    }
    
    public IArchitecture getArchitecture() throws DebugSessionException
    {
        return new IArchitecture() {
            @Override
            public String getName() throws DebugSessionException
            {
                try
                {
                    // The lookup runs on every getName call, so the name reflects the connection's
                    // current target details. Any failure appears here as DebugSessionException,
                    // not when the architecture object was obtained.
                    return connection.getTargetDetails().getArchitecture().getName();
                } catch (DebugException e)
                {
                    throw new DebugSessionException(e);
                }
            }};
    }


}
