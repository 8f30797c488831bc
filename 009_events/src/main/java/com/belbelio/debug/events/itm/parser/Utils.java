package com.belbelio.debug.events.itm.parser;

/**
 * Static utility methods
 */
public class Utils
{
  /**
   * Return the value of the specified bit from integer value
   * @param bit the bit from bit0 to bit31 to get 
   * @param value int to extract bit value from
   * @return true if bit == 1 else false
   */
  protected static final boolean bit(final int bit, final int value)
  {
    if ((value & (1 << bit)) != 0)
    {
      return true;
    }

    return false;
  }

  /**
   * extract bit field from an integer, shifted down to bit 0
   * @param highBit most significant bit to take, to make a mask with.
   * @param lowBit least significant bit to take, to make a mask with.
   * @param value the int from which the field is extracted
   * @return the field value with other bits zero.
   */
  protected static final int field(final int highBit, final int lowBit, final int value)
  {
    // For example, field(7, 4, 0xAB) builds mask 0xF and returns 0xA. The arithmetic shift is
    // harmless because the mask clears the sign-extended bits.
    int mask = ~((-1) << (highBit - lowBit + 1));

    return (value >> lowBit) & mask;
  }

  /**
   * Generate a mask to select bit field from an integer, with no shift
   * @param highBit most significant bit to take, to make a mask with.
   * @param lowBit least significant bit to take, to make a mask with.
   * @return the int with other bits zero.
   */
  protected static final int mask(final int highBit, final int lowBit)
  {
    // For example, mask(7, 4) gives 0xF0.
    return ~((-1) << (highBit - lowBit + 1)) << lowBit;
  }
}
