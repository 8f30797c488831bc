package com.belbelio.debug.osext;

/**
 * An address space on the debug target.
 * <p>
 * This interface provide an address factory for the address space.
 */
public interface IAddressSpace {

  /**
   * Creates an address in this address space with the specified magnitude.
   * <p>
   * Note, this operation may throw on certain types of address space.
   * @param magnitude The value of the address.
   * @return An address.
   * @throws DebugSessionException If the address can't be created
   */
  IAddress createAddress( long magnitude )
    throws DebugSessionException;
}
