/*
 * Immutable record of one memory operation (start address, byte count, access width and verify
 * flag), which OpLoggingTestTargetMemoryAccess appends to its read and write logs.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * Utility class to log memory operations.
 */
public class LoggedOp
{
    public final IAddress addr;
    public final int size;
    public final int accessWidth;
    public final boolean verified;

    public LoggedOp(IAddress addr, int size, int accessWidth,
                    boolean verified)
    {
         this.addr = addr;
         this.size = size;
         this.accessWidth = accessWidth;
         this.verified = verified;
    }
}
