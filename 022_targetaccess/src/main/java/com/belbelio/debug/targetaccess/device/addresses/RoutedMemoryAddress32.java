/*
 * An Address32 that carries the RuntimeAddressSpace it belongs to. getAddressSpace reports that
 * space, and addOffset builds its result in the same space.
 */
package com.belbelio.debug.targetaccess.device.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address32;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.targetaccess.device.RuntimeAddressSpace;

/**
 * Specialisation of {@link com.belbelio.debug.core.interfaces.addresses.Address32} to provide routed access to the {@link RuntimeAddressSpace}.
 */
@SuppressWarnings("serial")
public class RoutedMemoryAddress32 extends Address32
{
    private RuntimeAddressSpace space;

    /**
     * Used by addOffset; internalAddress and offset go unchanged to Address32's two-argument
     * constructor.
     */
    protected RoutedMemoryAddress32(int internalAddress, long offset, RuntimeAddressSpace space)
    {
        super(internalAddress, offset);
        this.space = space;
    }

    /**
     * If the Address32 constructor throws AddressFormatException, no object is created and no
     * space is stored.
     */
    public RoutedMemoryAddress32(long address, RuntimeAddressSpace space) throws AddressFormatException
    {
        super(address);
        this.space = space;
    }

    public RoutedMemoryAddress32(String address, RuntimeAddressSpace space) throws AddressFormatException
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
        // Returns a new object built from the inherited address field, the offset and this space,
        // leaving this address unchanged.
        return new RoutedMemoryAddress32(address, offset, space);
    }
}
