package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.util.HexNumberHelper;

/**
 * Models an address 32 bit location.
  */
public abstract class Address32 implements IAddress {
    /**
     * Used to read the stored int as an unsigned 32-bit value.
     */
    private final static long MASK32 = 0xFFFFFFFFL;
    /** the address value */
    protected final int address;

    /**
     * Unsigned addresses only
     *
     * @param address an hexadecimal or decimal string
     * @throws AddressFormatException  if address out of range
     */
    public Address32(String address) throws AddressFormatException {
        this(parseHexOrDecimal(address));
    }

    /**
     * Create an address from a long, used to accept unsigned, 64 bit decimal value that do not fit into a signed int.
     *
     * Unsigned addresses only.
     *
     * @param address
     * @throws AddressFormatException  if address out of range
     */
    public Address32(long address) throws AddressFormatException {
        if (isValid(address)) {
            // Values above Integer.MAX_VALUE are kept as negative ints, e.g. 0xFFFFFFFF is stored
            // as -1. getAddress masks them back to unsigned.
            this.address = (int)address;
        } else {
            throw new AddressFormatException(Messages.BAD_ADDRESS.format(HexNumberHelper.longToHexString(address)));
        }
    }

    /**
     * Create an address with using the 32 bit unsigned arithmetic to overflow.
     *
     * @param internalAddress  the start address
     * @param offset  the offset from the given address.
     */
    protected Address32(int internalAddress, long offset) {
        // The sum wraps modulo 2^32, e.g. 0xFFFFFFF0 plus 0x20 gives 0x10.
        this.address = (int)(((internalAddress & MASK32) + offset) & MASK32);
    }

    /*
     * @see com.belbelio.debug.core.interfaces.addresses.IAddress#getAddress()
     */
    @Override
    public long getAddress() {
        return address & MASK32;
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
            // A leading minus gives the two's complement within 32 bits, e.g. "-5" becomes
            // 0xFFFFFFFB.
            result = (-result) & MASK32;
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
        // The result is negative when addr is the higher address.
        return (address & MASK32) - addr.getAddress();
    }

    @Override
    public int getSizeInBits() {
        return 32;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(IAddress obj) {
        int result = getAddressSpace().compareTo(obj.getAddressSpace());
        if (result == 0) {
            final long inter = (address & MASK32) - obj.getAddress();
            // Reduces the difference to its sign: inter >> 63 gives -1 for a negative value, and
            // -inter >>> 63 gives 1 for a positive value.
            return (int)((inter >> 63) | (-inter >>> 63));
        }
        return result;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.Address32#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof IAddress && ((address & MASK32) == ((IAddress)obj).getAddress() && getAddressSpace().equals(((IAddress)obj).getAddressSpace()))) {
            return true;
        }
        return false;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.Address32#hashCode()
     */
    @Override
    public int hashCode() {
        return address;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.Address32#toString()
     */
    @Override
    public String toString() {
        // Always padded to eight hex digits.
        return getAddressSpace().toString() + HexNumberHelper.longToHexString(address & MASK32, 8);
    }

    // ------------- private utility

    /**
     * checks if value is in signed or unsigned int range
     */
    static boolean isValid(long address) {
        // Accepts values from Integer.MIN_VALUE up to 0xFFFFFFFF. Negative values in that
        // range are kept as their int bits.
        if (address > MASK32) {
            return false;
        }
        if (address >= Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }


    static boolean isValid(String address) {
        if (AddressUtil.isValidHex(address)) {
            // substring(2) drops the "0x" prefix. isValidHex accepts lowercase only, so uppercase
            // input returns false.
            return isValid(Long.parseLong(address.substring(2), 16));
        } else if (AddressUtil.isValidDecimal(address)) {
            return isValid(Long.parseLong(address));
        } else {
            return false;
        }
    }
}
