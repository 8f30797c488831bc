package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.ITimestampMapper;

/**
 * TimestampMapper implementation that shifts timestamps left by a fixed number of bits.
 */
public class ShiftLeftTimestampMapper implements ITimestampMapper {

    // number of bits to shift left by
    int m_shift = 0;

    public ShiftLeftTimestampMapper(int shift) {
        m_shift = shift;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITimestampMapper#mapTimestamp
     */
    public long mapTimestamp(long timestamp, int bitSize) {

        // A bitSize outside 1..63 keeps all 64 bits. With shift 4 and bitSize 8, 0x1F maps to
        // 0x1F0 & 0xFF = 0xF0.
        long bitMask = -1;
        if ((bitSize < 64) && (bitSize > 0)) {
            bitMask = bitMask >>> (64 - bitSize);
        }
        return (timestamp << m_shift) & bitMask;
    }
}
