package com.belbelio.debug.osext;

public interface IAddress {

  /**
   * Obtains the address space that this address belongs to
   * @return The address space that this address is in.
   */
  IAddressSpace getAddressSpace();

  /**
   * Gets the linear address.
   * @return The linear address.
   */
  long getLinearAddress();

  /**
   * Returns a new address object moved by the given offset.
   */
  IAddress addOffset( long offset );

  @Override
  String toString();
}
