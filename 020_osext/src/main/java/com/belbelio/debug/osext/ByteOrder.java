package com.belbelio.debug.osext;

/**
 * A byte order.
 */
public enum ByteOrder {
  /**
   * Little-endian byte order, used by the instructions and data.
   */
  LE(false, false, "LE"),

  /**
   * Big-endian byte order, used by the instructions and data.
   */
  BE(true, true, "BE"),

  /**
   * A byte order used for code, little-endian, and one used for data, big-endian.
   */
  BE8(false, true, "BE8"),
  ;

  /**
   * Code and data order are stored separately because BE8 mixes them: instructions are
   * little-endian while data is big-endian.
   */
  private final boolean isBigEndianCode;
  private final boolean isBigEndianData;
  private final String name;

  private ByteOrder( final boolean isBigEndianCode, final boolean isBigEndianData, final String name ) {
    this.isBigEndianCode = isBigEndianCode;
    this.isBigEndianData = isBigEndianData;
    this.name = name;
  }

  public boolean isBigEndianData() {
    return isBigEndianData;
  }

  public boolean isBigEndianCode() {
    return isBigEndianCode;
  }

  @Override
  public String toString() {
    return name;
  }
}
