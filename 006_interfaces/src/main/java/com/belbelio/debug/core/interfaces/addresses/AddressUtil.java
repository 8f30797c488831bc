package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Helper class to factorize address logic
  */
abstract class AddressUtil {

    /**
     * corse and quick binary checker
     *
     * @param address
     * @return true if binary address is ok
     */
    public static boolean isValidBinary(String address) {
        // These patterns match lowercase only, so callers lowercase the input first.
        return address.matches("0b[0-1]+"); //$NON-NLS-1$
    }

    /**
     * corse and quick octal checker
     *
     * @param address
     * @return true if octal address is ok
     */
    public static boolean isValidOctal(String address) {
        // "0" by itself matches, as octal zero.
        return address.matches("0[0-7]*"); //$NON-NLS-1$
    }

    /**
     * corse and quick Decimal checker
     *
     * @param address
     * @return true if decimal address is ok
     */
    public static boolean isValidDecimal(String address) {
        // Digits only, with no sign. Signs are stripped by the callers.
        return address.matches("\\d+"); //$NON-NLS-1$
    }

    /**
     * corse and quick hexadecimal checker
     *
     * @param address
     * @return true if hexadecimal address is ok
     */
    public static boolean isValidHex(String address) {
        return address.matches("0x[0-9abcdef]+"); //$NON-NLS-1$
    }

    /**
     * Decodes the value of an arbitrary string
     * @param address an hexadecimal, binary, octal or decimal string
     * @return the decoded value
     * @throws AddressFormatException  if badly formatted value
     */
    public static long parseValue(String address) throws AddressFormatException {
        address = address.toLowerCase();

        long result = 0L;
        try {
            // The "0x" and "0b" checks must come before the bare "0" check, since both also start
            // with zero.
            if (address.startsWith("0x")) { //$NON-NLS-1$

                if (!isValidHex(address)) {
                    throw new AddressFormatException(Messages.BAD_HEX_VALUE.format(address));
                }

                // Long.parseLong is signed, so hex values above 0x7FFFFFFFFFFFFFFF throw and are
                // reported as BAD_ADDRESS below.
                result = Long.parseLong(address.substring(2), 16);

            } else if ( address.startsWith("0b")) { //$NON-NLS-1$

                if (!isValidBinary(address)) {
                    throw new AddressFormatException(Messages.BAD_BINARY_VALUE.format(address));
                }

                result = Long.parseLong(address.substring(2), 2);

            } else if ( address.startsWith("0")) { //$NON-NLS-1$

                if (!isValidOctal(address)) {
                    throw new AddressFormatException(Messages.BAD_OCTAL_VALUE.format(address));
                }
                result = Long.parseLong(address, 8);

            } else {
                //default decimal
                if (!isValidDecimal(address)) {
                    throw new AddressFormatException(Messages.BAD_DECIMAL_VALUE.format(address));
                }
                result = Long.parseLong(address);
            }

        } catch (final NumberFormatException e) {
            // Overflow from parseLong is reported as a bad address with the lowercased input.
            throw new AddressFormatException(Messages.BAD_ADDRESS.format(address));
        }

        return result;
    }

}
