package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * A dynamic symbol (tag/offset pair) for an ELF image which needs both a tag and an address
 */
public class ELFDynamicAddressSymbol extends ELFDynamicSymbol {

  private final IAddress address;

  /**
   * Carries an address in addition to the tag and offset kept by ELFDynamicSymbol.
   */
  public ELFDynamicAddressSymbol(long offset, int tag, IAddress address) {
    super(offset, tag);
    this.address = address;
  }

  /**
   * @return the address
   */
  public IAddress getAddress() {
    return address;
  }
}
