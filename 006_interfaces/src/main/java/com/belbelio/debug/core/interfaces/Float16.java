package com.belbelio.debug.core.interfaces;

/**
 * Formats that support conversion between byte arrays in network order and 16-bit floating point
 * values. Each format provides a single method for converting byte values to a java float and a
 * single method for converting a java float value back to the 16-bit equivalent. For conversions
 * taking byte[] parameters (or returning byte[] values), the most significant byte is located at
 * the lowest subscript.
 */

public enum Float16
{
    /**
     * The IEEE754R FP16.
     * 
     * <p>
     * The IEEE754R FP16 format uses the 5 bits preceding the significand allowing encoding of the
     * maximum exponent value 11111<sub>2</sub>.
     */
    IEEE754R(15),

    /**
     * The alternative half precision FP16.
     * 
     * <p>
     * The alternative half precision FP16 format reserves the maximum exponent value 11111<sub>2</sub> so it may be
     * used to allow a single bit increase in the exponent range.
     */
    ALTERNATIVE(16);

    /** The maximum exponent value (after bias removal) that the encoding format can hold. */
    private int maxExponent;

    Float16(int maxExponent)
    {
        this.maxExponent = maxExponent;
    }

    /**
     * Expects exactly two bytes, high byte first; {0x3C, 0x00} is exponent 15, mantissa 0, so
     * 1.0f.
     */
    public float bytesToFloat(byte[] bytes) {
        if (bytes.length != 2)
        {
            throw new IllegalArgumentException("fp16 values must be two bytes"); //$NON-NLS-1$
        }

        boolean sign = (bytes[0] & 0x80) != 0;
        int exponent = (bytes[0] & 0x7C) >> 2;
        int mantissa = (((bytes[0] & 3) << 8) | (0xff & bytes[1]));

        // Only IEEE754R treats exponent 31 as infinity or NaN; ALTERNATIVE falls through and
        // decodes it as the normal exponent 31 - 15 = 16.
        if ((exponent == 0x1F) && (this == IEEE754R))
        {
            if (mantissa == 0)
            {
                return sign ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
            }
            else
            {
                // Exponent 0x80 rebiases to 255, a float NaN; the shift of 12 mirrors the >> 12 in
                // floatToBytes.
                return constructFloat(sign, 0x80, (mantissa << 12));
            }
        }
        else if (exponent > 0)
        {
            return constructFloat(sign, (exponent-15), (mantissa << 13));
        }
        else
        {
            if (mantissa == 0)
            {
                return Float.intBitsToFloat(sign ? 0x80000000 : 0x00000000);
            }

            // Subnormal: the value is mantissa x 2^-24. Shift left until the implicit bit 0x400
            // appears; mantissa 1 shifts ten times to exponent -24.
            exponent = -14;
            while ((mantissa & 0x400) == 0)
            {
                mantissa <<= 1;
                --exponent;
            }

            mantissa &= 0x3ff;

            return constructFloat(sign, exponent, (mantissa << 13));
        }
    }

    public byte[] floatToBytes(float value) {
        int output = Float.floatToRawIntBits(value);

        boolean sign     = (output & 0x80000000) != 0;
        int     exponent = ((output >> 23) & 0xff) - 127;
        int     mantissa = output & 0x007fffff;

        int fp16bits = 0;
        if (sign)
        {
            fp16bits |= 0x8000;
        }

        if (exponent == 128)
        {
            fp16bits |= 0x7C00;
            if (mantissa != 0)
            {
                mantissa = (mantissa >> 12) & 0x3ff;
                // A NaN whose payload has no bits left after the shift would read back as
                // infinity, so a mantissa bit is forced.
                if (mantissa == 0)
                {
                    fp16bits |= 0x200; // Convert to a QNaN
                }
                else
                {
                    fp16bits |= mantissa;
                }
            }

            return intToTwoBytes(fp16bits);
        }

        if (exponent == -127)
        {
            // Floating point zero, a denormalised float, will be zero in fp16...
            byte bytes[] = new byte[2];
            bytes[0] = sign ? (byte)0x80 : 0;
            bytes[1] = 0;

            return bytes;
        }

        if (exponent < -24)
        {
            // Too small to represent, becomes zero
            return intToTwoBytes(fp16bits);
        }

        // Exponent 16 fits only ALTERNATIVE, as field 31; 65536f becomes infinity for IEEE754R.
        if (exponent > maxExponent)
        {
            fp16bits |= 0x7C00;
            return intToTwoBytes(fp16bits);
        }
        
        // Restore the implicit bit and shift right once per step below -14; at -24 this leaves
        // 0x0001.
        if (exponent < -14)
        {
            // Floating point denormalised number
            mantissa |= 0x800000;
            while (exponent < -14)
            {
                ++exponent;
                mantissa >>= 1;
            }

            fp16bits |= (mantissa >> 13);
        }
        else
        {
            exponent += 15;
            fp16bits |= exponent << 10;
            fp16bits |= mantissa >> 13;
        }

        return intToTwoBytes(fp16bits);
    }

    private static byte[] intToTwoBytes(int input) {
        byte[] bytes = new byte[2];

        bytes[0] = (byte)((input & 0xFF00) >> 8);
        bytes[1] = (byte)(input & 0x00FF);
    
        return bytes;
    }

    private static float constructFloat(boolean sign, int exponent, int mantissa) {
        exponent += 127;

        int intVal = sign ? 0x80000000 : 0x00000000;
        intVal |= (exponent << 23);
        intVal |= mantissa;
    
        return Float.intBitsToFloat(intVal);
    }
}
