package com.belbelio.debug.core.imagereader.nelf;

/**
 * A dynamic symbol (tag/offset pair) for an ELF image which needs both a tag and a value
 */
public class ELFDynamicValueSymbol extends ELFDynamicSymbol {

  private final long value;

  /**
   * Holds a plain value, unlike ELFDynamicAddressSymbol, which holds an address.
   */
  public ELFDynamicValueSymbol(long offset, int tag, long value) {
    super(offset, tag);
    this.value = value;
  }

  /**
   * @return the value
   */
  public long getValue() {
    return value;
  }
}
