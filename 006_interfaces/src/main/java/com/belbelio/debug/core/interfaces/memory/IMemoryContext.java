package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IDisconnectable;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * The memory side of a connection: the memory manager, the region table and the byte order.
 */
public interface IMemoryContext extends IDisconnectable
{
    /**
     * Sets up the context for a connection.
     *
     * @param connection the connection
     * @param connectProperties its properties
     * @throws DebugException if the context cannot be set up
     */
    void connect(IConnection connection, ConnectionProperties connectProperties) throws DebugException;

    /**
     * @return the region table
     */
    IMemoryAreaTable<RegionTableProperties> getRegionTable();

    /**
     * @return the memory manager
     */
    IMemoryManager getMemoryManager();

    /**
     * @param execContext an execution context
     * @param address an address
     * @return the byte order of memory at the address
     * @throws DebugException if it cannot be found out
     */
    ByteOrder getMemoryByteOrder(IExecutionContext execContext, IAddress address) throws DebugException;

    /**
     * @param byteOrder the byte order the user chose, or null to unset it
     */
    void setByteOrder(ByteOrder byteOrder);

    /**
     * @return true if the user chose the byte order
     */
    boolean isByteOrderUserDefined();
}
