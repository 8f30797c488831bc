package com.belbelio.debug.core.interfaces.target.abstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Represents a virtual or physical address space on the target.
 */
@Nonnull
public interface IAddressSpace extends Comparable<IAddressSpace> {

    /**
     * Character used to separate an address prefix from the actual address, where that address is expressed in ARM-DS
     * syntax.
     */
    String SEPARATOR = ":";

    /**
     * @return The prefix that represents this address space in ARM DS syntax.
     */
    String getAddressPrefix();

    /**
     * @return A set of prefixes used in the display of addresses in ARM DS syntax. Return an empty set rather than
     *         {@code null} if there are no prefixes for a particular address space.
     */
    Set<String> getAddressPrefixes();

    /**
     * Create an address of this address type at the given offset.
     *
     * @return The created {@link IAddress}.
     * @throws DebugException If a problem occurs creating the address.
     */
    IAddress createAddress(long offset) throws DebugException;

    /** Create an address of this address type from the given expression */
    IAddress createAddress(String expression) throws DebugException;

    /**
     * @return The {@link IAddress} representing the location zero in this address space.
     */
    IAddress getZeroAddress();

    /**
     * @return The {@link IAddress} representing the address that is highest in value in this address space. Depending
     *         on how the address space is modeled, this address may or may not be accessible on target.
     */
    IAddress getMaxAddress();

    /**
     * @return true if the addresses in this space are virtual addresses.
     */
    boolean isVirtual();

    /**
     * @return a set of default {@link MemoryTableProperties columns to display} whenever the specified address space is
     *         presented to the user.
     */
    MemoryTableProperties defaultMemoryProperties();
}
