package com.belbelio.debug.core.interfaces.target.abstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Set;

/**
 * Provides access to the address spaces associated with a specific engine, along with methods for adding and removing
 * spaces, and for creating actual addresses ({@link IAddress}) in a specific address space.
 */
public interface IAddressFactory {

    /**
     * Create a new {@link IAddress} with the value {@code locationLong} and an address space of {@code addrSpace}.
     * @param addrSpace The address space for the address
     * @param locationLong The value of the address
     * @return The created address
     * @throws DebugException If a debug exception occurs
     */
    IAddress createAddress(@NonNull IAddressSpace addrSpace, long locationLong) throws DebugException;

    /**
     * Create a new {@link IAddress} with the value obtained by parsing {@code expression} and an address space inferred
     * from the input string.
     * @param context The execution context to use, if the expression needs to be evaluated in the context of a thread
     * @param expression Expression to parse, returning an address
     * @return The created address
     * @throws DebugException If a debug exception occurs.
     */
    IAddress createAddress(IExecutionContext context, String expression) throws DebugException;

    /**
     * Create a zero address in the specified address space.
     * 
     * @param addressSpace the address space for which an address is required.
     * @return {@link IAddress}.
     */
    IAddress getZeroAddress(@NonNull IAddressSpace addressSpace);

    /**
     * Create a maximum address in the specified address space.
     * 
     * @param addressSpace the address space for which an address is required.
     * @return {@link IAddress}.
     */
    IAddress getMaxAddress(@NonNull IAddressSpace addressSpace);

    /**
     * Update this address factory to allow creation of addresses within the specified address space.
     * @param addressSpace the address space to be added
     * @throws DebugException If a debug exception occurs.
     */
    void addAddressSpace(IAddressSpace addressSpace) throws DebugException;

    /**
     * Update this address factory to remove the specified address space.
     * @param addressSpace the address space to be removed
     * @throws DebugException If a debug exception occurs.
     */
    void removeAddressSpace(IAddressSpace addressSpace) throws DebugException;

    /**
     * Get the address spaces known to this address factory.
     *
     * @return the set of {@link IAddressSpace}'s
     */
    Set<IAddressSpace> getAddressSpaces();
}
