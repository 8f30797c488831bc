package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.service.address.descriptions.IAddressInformation;

/**
 * One stack frame; resumeToHere(IStackElement) runs until this program address and frame are hit,
 * or all threads return above it.
 */
public interface IStackElement {
    /**
     * @return the address in the program.
     */
    IAddress getProgramAddress();

    /**
     * @return the top of the stack for the element.
     */
    IAddress getStackAddress();

    /**
     * @return the information about the address, if any
     */
    IAddressInformation getExecutionAddressInformation();


    /**
    * Returns the stack range for this stack element
    */
    IAddressRange getStackAddressRange();
}
