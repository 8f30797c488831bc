/*
 * Adapts a core debugger address to the osext IAddress by delegating every call to the wrapped
 * object and re-wrapping results such as the address space and offset addresses.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IAddress;
import com.belbelio.debug.osext.IAddressSpace;

class Address implements IAddress {

  private final com.belbelio.debug.core.interfaces.addresses.IAddress wrapped;

  Address( final com.belbelio.debug.core.interfaces.addresses.IAddress wrapped ) {
    this.wrapped = wrapped;
  }

  /**
   * Lets the session hand the core address back when it calls into the debug service.
   */
  com.belbelio.debug.core.interfaces.addresses.IAddress getWrapped() {
    return wrapped;
  }

  @Override
  public IAddressSpace getAddressSpace() {
    return new AddressSpace(wrapped.getAddressSpace());
  }

  @Override
  public long getLinearAddress() {
    return wrapped.getAddress();
  }

  @Override
  public IAddress addOffset( final long offset ) {
    return new Address(wrapped.addOffset(offset));
  }

  @Override
  public String toString() {
    return wrapped.toString();
  }
}
