/*
 * Adapts a core target address space to IAddressSpace, creating osext addresses by wrapping the
 * ones the core space makes.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.osext.DebugSessionException;
import com.belbelio.debug.osext.IAddress;
import com.belbelio.debug.osext.IAddressSpace;

class AddressSpace implements IAddressSpace {

  private final com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace space;

  AddressSpace( final com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace space ) {
    this.space = space;
  }

  @Override
  public IAddress createAddress( final long magnitude )
    throws DebugSessionException {
    // A core DebugException is rethrown as DebugSessionException with the original as its cause,
    // so callers only see the osext exception type.
    try {
      return new Address(space.createAddress(magnitude));
    } catch ( final DebugException debugException ) {
      throw new DebugSessionException(debugException);
    }
  }

  @Override
  public String toString() {
    return space.getAddressPrefix();
  }
}
