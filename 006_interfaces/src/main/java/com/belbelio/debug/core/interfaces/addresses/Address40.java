package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.util.HexNumberHelper;

/**
 * Models an address 40 bit location.
 */
public abstract class Address40 implements IAddress {
    /**
     * Used to keep values within the low 40 bits.
     */
    private final static long MASK40 = 0xFF_FFFF_FFFFL;
    /** the address value */
    protected final long address;

    /**
     * Unsigned addresses only
     *
     * @param address an hexadecimal or decimal string
     * @throws AddressFormatException  if address out of range
     */
    public Address40(String address) throws AddressFormatException {
        this(parseHexOrDecimal(address));
    }

    /**
     * Create an address from a long.
     *
     * Unsigned addresses only.
     *
     * @param address
     * @throws AddressFormatException  if address out of range
     */
    public Address40(long address) throws AddressFormatException {
        if (isValid(address)) {
            // A negative value is stored as given; getAddress masks it to 40 bits.
            this.address = address;
        } else {
            throw new AddressFormatException(Messages.BAD_ADDRESS.format(HexNumberHelper.longToHexString(address)));
        }
    }

    /**
     * Create an address with using the 40 bit unsigned arithmetic to overflow.
     *
     * @param internalAddress  the start address
     * @param offset  the offset from the given address.
     */
    protected Address40(long internalAddress, long offset) {
        // The sum wraps modulo 2^40, e.g. 0xFFFFFFFFFF plus 1 gives 0.
        this.address = ((internalAddress & MASK40) + offset) & MASK40;
    }

    /*
     * @see com.belbelio.debug.core.interfaces.addresses.IAddress#getAddress()
     */
    @Override
    public long getAddress() {
        return address & MASK40;
    }

    /**
     * helper method to parse an arbitrary numerical format into a long
     * the input data can be in any supported format
     * "-123" or "0x1d" or 509 etc..
     *
     * @throws AddressFormatException
     */
    protected static long parseHexOrDecimal(String value) throws AddressFormatException {
        boolean neg = false;

        //clear negative sign
        if (value.startsWith("-")) { //$NON-NLS-1$
            value = value.substring(1);
            neg = true;
        }

        // parse data
        long result = AddressUtil.parseValue(value);

        // convert back to negative number
        if (neg) {
            // A leading minus gives the two's complement within 40 bits, e.g. "-1" becomes
            // 0xFFFFFFFFFF.
            result = (-result) & MASK40;
        }
        return result;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.IAddress#offsetFrom(com.belbelio.debug.core.interfaces.addresses.IAddress)
     */
    @Override
    public long offsetFrom(IAddress addr) throws AddressFormatException {
        if (!this.getAddressSpace().equals(addr.getAddressSpace())) {
            throw new AddressFormatException(Messages.INCOMPATIBLE_ADDRESSES.format(this.toString(), addr.toString()));
        }
        return (address & MASK40) - addr.getAddress();
    }

    @Override
    public int getSizeInBits() {
        return 40;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(IAddress obj) {
        int result = getAddressSpace().compareTo(obj.getAddressSpace());
        if (result == 0) {
            final long inter = (address & MASK40) - obj.getAddress();
            return (int)((inter >> 63) | (-inter >>> 63));
        }
        return result;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.Address40#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof IAddress && ((address & MASK40) == ((IAddress)obj).getAddress() && getAddressSpace().equals(((IAddress)obj).getAddressSpace()))) {
            return true;
        }
        return false;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.Address40#hashCode()
     */
    @Override
    public int hashCode() {
        return (int)((address & MASK40) ^ ((address & MASK40) >>> 32));
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.Address40#toString()
     */
    @Override
    public String toString() {
        // Padded to ten hex digits, which is enough for 40 bits.
        return getAddressSpace().toString() + HexNumberHelper.longToHexString(address & MASK40, 10);
    }

    // ------------- private utility

    /**
     * checks if value is in signed or unsigned 40 bit range
     */
    static boolean isValid(long address) {
        if (address > MASK40) {
            return false;
        }
        // Long.MIN_VALUE >> 24 is -2^39, so the accepted values are those greater than -2^39 and
        // up to 2^40-1.
        if (address > Long.MIN_VALUE >> 24) {
            return true;
        }
        return false;
    }


    static boolean isValid(String address) {
        if (AddressUtil.isValidHex(address)) {
            return isValid(Long.parseLong(address.substring(2), 16));
        } else if (AddressUtil.isValidDecimal(address)) {
            return isValid(Long.parseLong(address));
        } else {
            return false;
        }
    }
}
