package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;

import java.util.List;

/**
 * The accessors that serve one address range, in the order they are tried.
 */
public interface IMemoryHandler
{
    /**
     * @return the address range served
     */
    IAddressRange getRange();

    /**
     * @return the accessors of the range
     * @throws DebugException if the accessors cannot be listed
     */
    List<ITargetMemoryAccess> getMemoryAccessors() throws DebugException;
}
