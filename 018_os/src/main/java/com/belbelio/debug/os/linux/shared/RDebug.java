package com.belbelio.debug.os.linux.shared;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.OperatingSystemException;
import com.belbelio.debug.os.linux.Messages;

/**
 * Linux specific type holding the information within the r_debug structure:
 * version, link map, breakpoint address, state and linker base address
 * (On 32-bit systems, pointers are 32-bit, On 64-bit systems,
 * pointers are 64-bit)
 */
public class RDebug {

    /**
     * COMPLETED, ADD and DELETE correspond to the r_state values 0, 1 and 2. Any other value maps
     * to UNKNOWN.
     */
    enum State {
        COMPLETED, ADD, DELETE, UNKNOWN
    };

    private final long protocolVersion;
    private final IAddress linkMapAddress;
    private final IAddress breakpointAddress;
    private State state;
    private final IAddress linkerAddress;

    /**
     * Reads the five words of r_debug, in order: r_version, r_map, r_brk, r_state, r_ldbase. Each
     * word is 64 or 32 bits depending on the size of the given address.
     */
    public RDebug(final IConnection connection, final IExecutionContext context, final IAddress address)
            throws DebugException {

        // A zero r_debug address is reported as a failure to locate the dynamic loader, before any
        // memory is read.
        if (address.getAddress() == 0L) {
            throw new OperatingSystemException(Messages.FAILED_TO_LOCATE_DYNAMIC_LOADER);
        }

        IAddressFactory addFactory = connection.getAddressFactory();
        IMemoryAccess memoryAccess = connection.getDataMemoryAccess();

        long[] data;
        if (address.getSizeInBits() == 64) {
            data = memoryAccess.readMemory64(context, address, 5);
        } else {
            data = memoryAccess.readMemory32(context, address, 5);
        }

        // uint32 so convert to a long to get unsigned value.
        protocolVersion = data[0] & 0xffffffffL;
        // head of the link map list
        linkMapAddress = addFactory.createAddress(address.getAddressSpace(), data[1]);
        // address of the dynamic loader breakpoint
        breakpointAddress = addFactory.createAddress(address.getAddressSpace(), data[2]);

        // Only the low 32 bits are compared, because r_state is an int even when the slot is 64
        // bits wide. For example, 3 becomes UNKNOWN.
        switch ((int) (data[3] & 0xffffffffL)) {
        case 0:
            state = State.COMPLETED;
            break;
        case 1:
            state = State.ADD;
            break;
        case 2:
            state = State.DELETE;
            break;
        default:
            state = State.UNKNOWN;
            break;
        }
        linkerAddress = addFactory.createAddress(address.getAddressSpace(), data[4]);
    }

    public long getProtocolVersion() {
        return protocolVersion;
    }

    public IAddress getLinkMapAddress() {
        return linkMapAddress;
    }

    public IAddress getBreakpointAddress() {
        return breakpointAddress;
    }

    public State getState() {
        return state;
    }

    public IAddress getLinkerBaseAddress() {
        return linkerAddress;
    }

}
