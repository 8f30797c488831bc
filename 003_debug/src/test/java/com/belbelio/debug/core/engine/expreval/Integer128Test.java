/*
 * Checks that Integer128 wraps at 128 bits and reads bits as unsigned where asked.
 */
package com.belbelio.debug.core.engine.expreval;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class Integer128Test {

    @Test
    public void arithmeticWrapsAt128Bits() {
        // MAX equals -1, so it is the all-ones pattern.
        assertEquals(Integer128.valueOf(-1), Integer128.MAX);
        // 2^127 wraps to -2^127.
        assertEquals(Integer128.valueOf(BigInteger.ONE.shiftLeft(127).negate()),
                Integer128.valueOf(BigInteger.ONE.shiftLeft(127)));
        assertEquals(Integer128.valueOf(Long.MIN_VALUE).multiply(Integer128.valueOf(4)),
                Integer128.valueOf(BigInteger.valueOf(Long.MIN_VALUE).shiftLeft(2)));
    }

    @Test
    public void unsignedOperationsReadTheBitsAsUnsigned() {
        assertEquals("0x7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
                Integer128.MAX.unsignedDivide(Integer128.valueOf(2)).toHexString());
        // The 64 bits of -1 are zero-extended.
        assertEquals("0x0000000000000000FFFFFFFFFFFFFFFF", Integer128.unsignedValueOf(-1).toHexString());
        // -7 mod 2 is -1: the remainder takes the dividend's sign.
        assertEquals(Integer128.valueOf(-1), Integer128.valueOf(-7).modulus(Integer128.valueOf(2)));
    }
}
