package com.belbelio.debug.core.imagereader.nelf;

/**
 * A dynamic symbol (tag/offset pair) for an ELF image
 */
public class ELFDynamicFlagSymbol extends ELFDynamicSymbol {

  /**
   * Only a tag and offset; no value or address is attached.
   */
  public ELFDynamicFlagSymbol(long offset, int tag) {
    super(offset, tag);
  }
}
