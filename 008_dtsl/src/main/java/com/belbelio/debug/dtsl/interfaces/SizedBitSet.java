package com.belbelio.debug.dtsl.interfaces;

import java.util.BitSet;

/**
 * Class for a bitset but access length doesn't rely on BitSets getter methods
 * @see java.util.BitSet
 */
public class SizedBitSet extends BitSet {

  private final int length;

  public SizedBitSet(int length)
  {
    super(length);
    this.length = length;
  }

  /**
   * Returns the constructor size, not BitSet's highest set bit plus one, so trailing clear bits
   * still count. For example, SizedBitSet(8) with only bit 2 set gives 8, not 3.
   */
  @Override
  public int length() {
    return this.length;
  }

}
