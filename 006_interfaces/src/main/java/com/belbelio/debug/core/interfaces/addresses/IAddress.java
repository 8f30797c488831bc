package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The IAddress interface represents an address space location as an unsigned value whose
 * width depends on implementation.
 * <p>
 * A given interface is sub classed to handle different architecture compile and/or execution requirements, such as:
 * <ol>
 * <li>architecture address format</li>
 * <li>compiler address instruction set coding scheme</li>
 * </ol>
 *
 */
@DefaultAnnotation(value={NonNull.class})
public interface IAddress extends Comparable<IAddress> {

    /**
     * get the address as 64 bit unsigned value (in time).
     * @return the address value
     */
    long getAddress();

    /**
     * get the address space (unique identifier) to which this address belong to.
     * @return the address space identifier
     */
    IAddressSpace getAddressSpace();

    /**
     * calculates a new address at the given offset from this address
     * @param offset the offset.
     * @return the new address
     */
    IAddress addOffset(long offset);

    /**
     * Get the offset of this address from the other one
     * @param addr the other address
     * @return the offset from this address
     * @throws AddressFormatException if addresses are not compatible
     */
    long offsetFrom(IAddress addr) throws AddressFormatException;

    /**
     * get the size of the address in bits.
     */
    int getSizeInBits();
}
