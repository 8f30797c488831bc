package com.belbelio.debug.extension;

/**
  * An IAddress represents location in memory.
  */
public interface IAddress extends Comparable<IAddress> {
    /**
      * Returns the address space for this address.
      * 
      * @return the address space
      */
    IAddressSpace getAddressSpace();

    /**
      * Returns the linear address for this address.
      * 
      * @return the linear address
      */
    long getLinearAddress();

    /**
      * Adds the given (signed) long offset to this address.
      * 
      * @param offset a (possibly negative) offset
      * @return the address resulting from adding the offset
      */
    IAddress addOffset(long offset);

    /**
      * Returns the standard string representation of this address.
      * 
      * @return a string
      */
    String toString();
} // interface IAddress
