package com.belbelio.debug.core.interfaces.addresses;

import javax.annotation.Nonnull;

/**
 * Factory class for creation of IAddressRange objects.
 * @see IAddressRange
  */
public class AddressRangeFactory {

    /**
     * Create an address range from start to end address (inclusive).
     *
     * @param startAddress  the start address of range
     * @param endAddress  the end address of range, must be after the start address
     * @throws AddressFormatException  if addresses are in incompatible address spaces
     */
    public static IAddressRange getAddressRange(@Nonnull IAddress startAddress, IAddress endAddress) throws AddressFormatException {
        // A null end yields an empty range at the start address.
        if (endAddress == null) {
            return new EmptyAddressRange(startAddress);
        }
        return new AddressRange(startAddress, endAddress);
    }

    /**
     * Create an address range with the given start address (inclusive) with the given length.
     *
     * @param startAddress the start address of range
     * @param length  the length
     * @throws AddressFormatException  if start address after end address
     */
    public static IAddressRange getAddressRange(IAddress startAddress, long length) throws AddressFormatException {
        // A zero length yields an empty range, which contains only its start.
        if (length == 0) {
            return new EmptyAddressRange(startAddress);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is < 0: " + length); //$NON-NLS-1$
        }
        // AddressRange takes the end offset, so length n covers start to start+n-1. For example,
        // 16 at 0x1000 ends at 0x100F.
        return new AddressRange(startAddress, length - 1);
    }
}
