/*
 * Base for 64-bit addresses that keep the whole long as an unsigned value, with subclasses
 * providing the address space and offset arithmetic. Text input goes through parseHexOrDecimal,
 * which picks the radix from the prefix, checks the digits with AddressUtil, then accumulates the
 * value with shifts, so numbers above Long.MAX_VALUE land in the sign bit instead of failing.
 * compareTo, equals and hashCode all read the stored long, and comparison is done as unsigned in
 * two 32-bit halves.
 */
package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.util.HexNumberHelper;

/**
 * Models an address 64 bit location.
 *
 */
public abstract class Address64 implements IAddress {
	/**
	 * Selects the low 32 bits; compareTo uses it to split an address into halves.
	 */
	private final static long MASK32 = 0xFFFFFFFFL;
    /** the address value */
    protected final long address;

    /**
     * Unsigned 64 bit address.
     *
     * @param address an hexadecimal or decimal string
     * @throws AddressFormatException  if address out of range
     */
    public Address64(final String address) throws AddressFormatException {
        this(parseHexOrDecimal(address));
    }

    /**
     * Create an address from a long
     *
     * @param address
     */
    public Address64(final long address) {
        // No range check is made: every long is a valid 64-bit pattern, and negative values stand
        // for addresses at or above 0x8000000000000000.
        this.address = address;
    }

    /*
     * @see com.belbelio.debug.core.interfaces.addresses.IAddress#getAddress()
     */
    @Override
    public long getAddress() {
        return this.address;
    }

    /**
     * helper method to parse an arbitrary numerical format into a long
     * the input data can be in any supported format
     * "0x1d" or "0b101" or 509 etc..
     *
     * @throws AddressFormatException
     */
    protected static long parseHexOrDecimal(String value) throws AddressFormatException {

        // Lower-casing first lets 0X and 0B prefixes and upper-case hex digits pass the lower-case
        // patterns below.
        value = value.toLowerCase();
        long result = 0L;
        String buf = value;

        // check the base
        if (value.startsWith("0x")) { //$NON-NLS-1$
            if (!AddressUtil.isValidHex(value)) {
                throw new AddressFormatException(Messages.BAD_HEX_VALUE);
            }
            buf = value.substring(2); // hex
            result = parse2PowerRadix(buf, 4);

        } else if ( value.startsWith("0b")) { //$NON-NLS-1$
            if (!AddressUtil.isValidBinary(value)) {
                throw new AddressFormatException(Messages.BAD_BINARY_VALUE);
            }
            buf = value.substring(2); // binary
            result = parse2PowerRadix(buf, 1);

        } else if ( value.startsWith("0")) { //$NON-NLS-1$
            // A leading zero means octal, and "0" alone also lands here and parses to 0.
            if (!AddressUtil.isValidOctal(value)) {
                throw new AddressFormatException(Messages.BAD_OCTAL_VALUE);
            }
            // Octal "017" gives (1<<3)|7 = 15; the leading zero shifts in nothing.
            result = parse2PowerRadix(value, 3);

        } else {
            //default decimal
            if (!AddressUtil.isValidDecimal(value)) {
                // Any string that has none of these prefixes and is not all digits, including one
                // with a leading minus sign, ends here.
                throw new AddressFormatException(Messages.BAD_DECIMAL_VALUE);
            }
            result = parseDecimalLong(value);
        }
        return result;
    }

    /**
     * parse decimal into unsigned long
     */
    private static long parseDecimalLong(String string) {
        long result = 0L;
        for (int i = 0 ; i < string.length() ; i++) {
            // result*8 + result + result is result*10; nothing checks for overflow, so the value
            // keeps only the low 64 bits of the product.
            long mul10 = result << 3;
            mul10 += result;
            mul10 += result;
            result = mul10;
            int charVal = string.charAt(i) - '0';
            result += charVal;
        }
        return result;
    }

    /**
     * parses the given string into an unsigned long
     *
     * @param string
     * @param shift 2 ^shift = radix
     */
    private static long parse2PowerRadix(String string, int shift) {
        long result = 0L;
        for (int i = 0 ; i < string.length() ; i++) {
            char charAt = string.charAt(i);
            // mul radix
            result = (result << shift);
            // Each digit is ORed into the low bits freed by the shift, so hex "1f" gives
            // (1<<4)|0xF = 31; bits shifted past bit 63 are dropped.
            switch (charAt) {
            case '0':
                break;
            case '1':
                result |= 1L;
                break;
            case '2':
                result |= 2L;
                break;
            case '3':
                result |= 3L;
                break;
            case '4':
                result |= 4L;
                break;
            case '5':
                result |= 5L;
                break;
            case '6':
                result |= 6L;
                break;
            case '7':
                result |= 7L;
                break;
            case '8':
                result |= 8L;
                break;
            case '9':
                result |= 9L;
                break;
            case 'a':
                result |= 0xAL;
                break;
            case 'b':
                result |= 0xBL;
                break;
            case 'c':
                result |= 0xCL;
                break;
            case 'd':
                result |= 0xDL;
                break;
            case 'e':
                result |= 0xEL;
                break;
            case 'f':
                result |= 0xFL;
                break;
            // Callers validate the digits first, so no other character reaches this case.
            default:
            }
        }

        return result;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.IAddress#offsetFrom(com.belbelio.debug.core.interfaces.addresses.IAddress)
     */
    @Override
    public long offsetFrom(final IAddress addr) throws AddressFormatException {
        if (!this.getAddressSpace().equals(addr.getAddressSpace())) {
            throw new AddressFormatException(Messages.INCOMPATIBLE_ADDRESSES.format(this.toString(), addr.toString()));
        }
        // Plain signed subtraction of the raw longs, so the difference is taken modulo 2^64.
        return this.address - addr.getAddress();
    }

    @Override
    public int getSizeInBits() {
        return 64;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final IAddress obj) {
        int result = getAddressSpace().compareTo(obj.getAddressSpace());
        if (result == 0) {
        	final long objAddr = obj.getAddress();
			// The unsigned shift puts each upper half in 0..0xFFFFFFFF, so subtracting the halves
			// cannot overflow a long, unlike subtracting the full values.
			final long thisTop32 = this.address >>> 32;
        	final long objTop32 = objAddr >>> 32;
            long inter = (thisTop32 & MASK32) - objTop32;
            // Sign extraction: inter>>63 is -1 for a negative difference and -inter>>>63 is 1 for
            // a positive one, giving -1, 0 or 1; for 0xFFFFFFFFFFFFFFFF against 1 the upper halves
            // are 0xFFFFFFFF and 0, so the result is 1.
            result = (int)((inter >> 63) | (-inter >>> 63));
            if (result == 0) {
            	// The upper halves are equal, so the lower halves decide, again compared as
            	// unsigned 32-bit values.
            	inter = (this.address & MASK32) - (objAddr & MASK32);
                return (int)((inter >> 63) | (-inter >>> 63));
            }
        }
        return result;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.Address64#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Matches any IAddress that reports the same value and an equal address space, not only
        // Address64 instances.
        if (obj != null && obj instanceof IAddress && (this.address == ((IAddress)obj).getAddress() && getAddressSpace().equals(((IAddress)obj).getAddressSpace()))) {
            return true;
        }
        return false;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.Address64#hashCode()
     */
    @Override
    public int hashCode() {
        // Folds the upper and lower halves together, so addresses that are equal here also hash
        // alike.
        return (int)(address ^ (address >>> 32));
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.Address64#toString()
     */
    @Override
    public String toString() {
        // The space prefix followed by the value as 16 hex digits.
        return getAddressSpace().toString() + HexNumberHelper.longToHexString(this.address, 16);
    }
}
