/*
 * An Address64 that carries the RuntimeAddressSpace it belongs to. getAddressSpace reports that
 * space, and addOffset builds its result in the same space.
 */
package com.belbelio.debug.targetaccess.device.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address64;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.targetaccess.device.RuntimeAddressSpace;

/**
 * Specialisation of {@link com.belbelio.debug.core.interfaces.addresses.Address64} to provide routed access to the {@link RuntimeAddressSpace}.
 */
@SuppressWarnings("serial")
public class RoutedMemoryAddress64 extends Address64
{
    private RuntimeAddressSpace space;

    protected RoutedMemoryAddress64(long internalAddress, long offset, RuntimeAddressSpace space)
    {
        // The sum is computed here with long arithmetic, which wraps on overflow instead of
        // throwing, and is passed to the single-argument Address64 constructor.
        super(internalAddress + offset);
        this.space = space;
    }

    /**
     * If the Address64 constructor throws AddressFormatException, no object is created and no
     * space is stored.
     */
    public RoutedMemoryAddress64(long address, RuntimeAddressSpace space) throws AddressFormatException
    {
        super(address);
        this.space = space;
    }

    public RoutedMemoryAddress64(String address, RuntimeAddressSpace space) throws AddressFormatException
    {
        super(address);
        this.space = space;
    }

    @Override
    public IAddressSpace getAddressSpace()
    {
        return space;
    }

    @Override
    public IAddress addOffset(long offset)
    {
        // Returns a new object at address plus offset in this space, leaving this address
        // unchanged.
        return new RoutedMemoryAddress64(address, offset, space);
    }
}
