/*
 * A memory context that installs a DummyMemoryManager and can report a fixed byte order.
 * setUpMemoryManager assigns the dummy manager before the base setup runs. Until setTestByteOrder
 * gets a non-null order, getMemoryByteOrder defers to the base class; passing null restores that.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.memory.MemoryContext;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class DummyMemoryContext extends MemoryContext {

    private ByteOrder testOrder = null;
    public DummyMemoryContext() throws DebugException {

    }

    @Override
    protected void setUpMemoryManager(ConnectionProperties connectionProperties) throws DebugException {

        memoryManager =  new DummyMemoryManager(connection);
        super.setUpMemoryManager(connectionProperties);
    }

    @Override
    public ByteOrder getMemoryByteOrder(IExecutionContext execContext, IAddress address) throws DebugException {

        if(testOrder != null) {
            return testOrder;
        } else {
            return super.getMemoryByteOrder(execContext, address);
        }
    }

    public void setTestByteOrder (ByteOrder order){
        testOrder = order;
    }
}
