/*
 * Describes an AArch64 target reached over GDB: the address-space list always starts with 64-bit
 * virtual space and gains 64-bit physical space only after tellPhysicalAddressCaps(true). Each
 * request for a state inspector returns a new AArch64GDBExecutionContextStateInspector, which
 * needs its own setup before use.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;

import java.util.ArrayList;
import java.util.List;

public class AArch64GDBTargetAbstraction extends BasicTargetAbstraction
{
    AArch64GDBTargetAbstraction(IArchitecture architecture)
    {
        super(architecture);
    }
    
    @Override
    public List<IAddressSpace> getAddressSpaces()
    {
        List<IAddressSpace> addressSpaces = new ArrayList<IAddressSpace>();
        
        addressSpaces.add(ARMAddressSpaces.VIRTUAL64);
        if (hasPhysicalMemAccess) {
            addressSpaces.add(ARMAddressSpaces.PHYSICAL64);
        }
        return addressSpaces;
    }
    
    @Override
    public IExecutionContextStateInspector getExecutionContextStateInspector()
    {
        return new AArch64GDBExecutionContextStateInspector();
    }
}
