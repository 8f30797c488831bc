package com.belbelio.debug.extension;

/**
  * An IAddressSpace is a space of memory addresses.
  */
public interface IAddressSpace {
    /**
      * Factory method for creating addresses in this address space.
      * 
      * @param linearAddress the linear address
      * @return the address in this address space
      * @throws DebugSessionException if the address can't be created
      */
    IAddress createAddress(long linearAddress) throws DebugSessionException;

    /**
      * Returns a possibly empty address prefix for this address space.
      * 
      * @return an address prefix string, possibly the empty string, or null
      */
    String getAddressPrefix();
} // interface IAddressSpace
