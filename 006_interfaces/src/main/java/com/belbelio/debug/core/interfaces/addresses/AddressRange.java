package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.Messages;

import javax.annotation.Nonnull;

/**
 * Implementation of IAddressRange where range end is computed from the start address and length.
  */
class AddressRange extends AbstractAddressRange implements IAddressRange {

    /**
     * Offset of the inclusive end from the start, which is one less than the number of addresses.
     * getEnd derives the end from it.
     */
    private long length;

    /**
     * Create an address range from start to end address (inclusive).
     *
     * @param startAddress  the start address of range
     * @param endAddress  the end address of range, must be after the start address
     * @throws AddressFormatException  if addresses are in incompatible address spaces
     */
    AddressRange(@Nonnull IAddress startAddress, @Nonnull IAddress endAddress) throws AddressFormatException {
        super(startAddress);
        if (!startAddress.getAddressSpace().equals(endAddress.getAddressSpace())) {
            throw new AddressFormatException(Messages.INCOMPATIBLE_ADDRESSES.format(startAddress, endAddress));
        }
        // Equal start and end are allowed; they give length 0, a one-address range.
        if (startAddress.compareTo(endAddress) > 0) {
            throw new IllegalArgumentException(startAddress + " < " + endAddress); //$NON-NLS-1$
        }
        // For example, 0x1000..0x100F gives a length of 15.
        length = endAddress.offsetFrom(startAddress);
    }

    /**
     * Create an address range with the given start address (inclusive) with the given length.
     *
     * @param startAddress the start address of range
     * @param length  the length
     * @throws AddressFormatException  if start address after end address
     */
    AddressRange(IAddress startAddress, long length) throws AddressFormatException {
        super(startAddress);
        this.length = length;
        // If addOffset wraps past the top of the space, the end lands below the start and the
        // range is rejected. This check only runs for a positive length.
        final IAddress endAddress = startAddress.addOffset(length);
        if (this.length > 0) {
            if (startAddress.compareTo(endAddress) > 0) {
                throw new AddressFormatException(Messages.START_ADDRESS_AFTER_END_ADDRESS.format(startAddress, endAddress));
            }
        }
    }


    /**
     * @see com.belbelio.debug.core.interfaces.addresses.IAddressRange#getEnd()
     */
    @Override
    public IAddress getEnd() {
        // The end is recomputed on every call rather than stored.
        return startAddress.addOffset(length);
    }
}
