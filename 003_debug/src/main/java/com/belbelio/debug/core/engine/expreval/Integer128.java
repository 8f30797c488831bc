/*
 * Models a signed 128-bit two's-complement integer stored in a BigInteger. Each public constructor
 * and each arithmetic or bitwise method builds its result through the BigInteger constructor,
 * which wraps the exact result back into 128 bits. This makes overflow behave like fixed-width
 * hardware arithmetic. The unsigned operations first reinterpret the stored value as an unsigned
 * number in [0, 2^128) with getUnsignedValue, operate on that, and then wrap back. The byte-array
 * and hex outputs always show that unsigned bit pattern at a fixed 16-byte or 32-digit width.
 */
package com.belbelio.debug.core.engine.expreval;

import java.math.BigInteger;

public class Integer128 extends Number implements Comparable<Integer128> {

    /**
     * MAX is built from 2^128 - 1, which the constructor wraps to -1, so it is the all-ones bit
     * pattern rather than the largest signed value.
     */
    public static final Integer128 ZERO;
    public static final Integer128 ONE;
    public static final Integer128 MAX;
    /**
     * Holds a value in [-2^127, 2^127 - 1] whenever it is built through the BigInteger
     * constructor.
     */
    private BigInteger value;
    private static final BigInteger MAX_POS;
    private static final BigInteger MAX_128;

    static {
        // MAX_128 (2^128) and MAX_POS (2^127 - 1) are assigned before the three constants because
        // the constructor reads both of them.
        MAX_128 = new BigInteger("100000000000000000000000000000000", 16);
        MAX_POS = new BigInteger("7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 16);
        MAX = new Integer128("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 16);
        ONE = new Integer128("1", 16);
        ZERO = new Integer128("0", 16);
    }

    public Integer128(String val, int radix) {
        this(new BigInteger(val, radix));
    }

    /**
     * BigInteger(byte[]) reads big-endian two's complement, so a set top bit in the first byte
     * gives a negative value before wrapping.
     */
    public Integer128(byte[] val) {
        this(new BigInteger(val));
    }

    public Integer128(BigInteger val) {
        // mod maps any value into [0, 2^128). Values above MAX_POS are then moved down
        // by 2^128, so 2^127 becomes -2^127 and 2^128 + 5 becomes 5.
        this.value = val.mod(MAX_128);
        if (value.compareTo(MAX_POS) > 0) {
            this.value = value.subtract(MAX_128);
        }
    }

    /**
     * Skips wrapping because every long already lies inside the signed 128-bit range.
     */
    private Integer128(long val) {
        this.value = BigInteger.valueOf(val);
    }

    public static Integer128 valueOf(BigInteger val) {
        return new Integer128(val);
    }

    public static Integer128 valueOf(long val) {
        return new Integer128(val);
    }

    private static final BigInteger MAX_64 = new BigInteger("10000000000000000", 16);

    /**
     * Treats the long's 64 bits as unsigned: -1L becomes 2^64 - 1 (18446744073709551615) instead
     * of -1.
     */
    public static Integer128 unsignedValueOf(long val) {
        BigInteger bigInt = BigInteger.valueOf(val);
        if (bigInt.compareTo(BigInteger.ZERO) < 0) {
            bigInt = bigInt.add(MAX_64);
        }
        return new Integer128(bigInt);
    }

    public static Integer128 valueOf(String val, int radix) {
        return new Integer128(val, radix);
    }

    public Integer128 add(Integer128 operand) {
        return valueOf(this.value.add(operand.getValue()));
    }

    public Integer128 and(Integer128 operand) {
        return valueOf(this.value.and(operand.getValue()));
    }

    /**
     * BigInteger.divide truncates toward zero and throws ArithmeticException for a zero divisor;
     * -2^127 / -1 gives 2^127, which wraps back to -2^127.
     */
    public Integer128 divide(Integer128 operand) {
        return valueOf(this.value.divide(operand.getValue()));
    }

    public Integer128 minus() {
        return valueOf(this.value.negate());
    }

    /**
     * remainder takes the sign of the dividend, so -7 modulus 2 is -1.
     */
    public Integer128 modulus(Integer128 operand) {
        return valueOf(this.value.remainder(operand.getValue()));
    }

    public Integer128 multiply(Integer128 operand) {
        return valueOf(this.value.multiply(operand.getValue()));
    }

    /**
     * Computes the bitwise complement, not the arithmetic negation that minus gives: 5 becomes -6.
     */
    public Integer128 negate() {
        return valueOf(this.value.not());
    }

    public Integer128 or(Integer128 operand) {
        return valueOf(this.value.or(operand.getValue()));
    }

    /**
     * Bits shifted past bit 127 are dropped by the wrap, so 1 shifted left by 127 gives -2^127;
     * shiftRight below is arithmetic and copies the sign bit.
     */
    public Integer128 shiftLeft(int operand) {
        return valueOf(this.value.shiftLeft(operand));
    }

    public Integer128 shiftRight(int operand) {
        return valueOf(this.value.shiftRight(operand));
    }

    public Integer128 subtract(Integer128 operand) {
        return valueOf(this.value.subtract(operand.getValue()));
    }

    /**
     * Both operands are read as unsigned, so -1 unsignedDivide 2 is (2^128 - 1) / 2 = 2^127 - 1.
     */
    public Integer128 unsignedDivide(Integer128 operand) {
        BigInteger op1 = getUnsignedValue(this.value);
        BigInteger op2 = getUnsignedValue(operand.getValue());
        return valueOf(op1.divide(op2));
    }

    public Integer128 unsignedMod(Integer128 operand) {
        BigInteger op1 = getUnsignedValue(this.value);
        BigInteger op2 = getUnsignedValue(operand.getValue());
        return valueOf(op1.remainder(op2));
    }

    /**
     * Fills with zero bits, so -1 shifted right by 1 gives 2^127 - 1, whereas shiftRight would
     * keep -1.
     */
    public Integer128 unsignedShiftRight(int operand) {
        BigInteger v = getUnsignedValue(this.value);
        return valueOf(v.shiftRight(operand));
    }

    public Integer128 xor(Integer128 operand) {
        return valueOf(this.value.xor(operand.getValue()));
    }

    @Override
    public int compareTo(Integer128 o) {
        // Compares signed values, so MAX (-1) sorts below ONE.
        return value.compareTo(o.getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Integer128) {
            return this.value.equals(((Integer128) o).getValue());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int intValue() {
        // Like the other Number conversions, this keeps only the low-order bits that BigInteger's
        // own conversion keeps.
        return this.value.intValue();
    }

    @Override
    public long longValue() {
        return this.value.longValue();
    }

    @Override
    public float floatValue() {
        return this.value.floatValue();
    }

    @Override
    public double doubleValue() {
        return this.value.doubleValue();
    }

    public byte[] toByteArray() {
        // BigInteger.toByteArray can give up to 17 bytes (a leading zero sign byte) or fewer than
        // 16. The helper right-aligns the bytes into 16, so -1 gives sixteen 0xFF bytes and 1
        // gives fifteen zeros then 0x01.
        return toByteArray(getUnsignedValue(this.value).toByteArray());
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    public String toHexString() {
        // Pads with 32 zeros and keeps the last 32 characters: 255 gives 0x followed by thirty
        // zeros and FF, and -1 gives 0x followed by 32 F digits.
        String str = "00000000000000000000000000000000" + getUnsignedValue(this.value).toString(16).toUpperCase();
        return "0x" + str.substring(str.length() - 32);
    }

    /*
     * copies an array the given length, pruning off extra items and lining up filled bytes to the right rather than the left
     */
    private static byte[] toByteArray(byte[] src) {
        // Copies from the last byte backwards, so any leading bytes past 16 are dropped and
        // unfilled high bytes stay zero.
        byte[] dest = new byte[16];
        int i = dest.length;
        int j = src.length;
        for (--i, --j; i >= 0 && j >= 0; --i, --j) {
            dest[i] = src[j];
        }
        return dest;
    }

    private BigInteger getValue() {
        return this.value;
    }

    private static BigInteger getUnsignedValue(BigInteger val) {
        // remainder keeps the sign of the value, so a negative value gets 2^128 added: -1 becomes
        // 2^128 - 1.
        val = val.remainder(MAX_128);
        if (val.compareTo(BigInteger.ZERO) < 0) {
            val = val.add(MAX_128);// +ve rem == +ve 128bits
        }
        return val;
    }
}
