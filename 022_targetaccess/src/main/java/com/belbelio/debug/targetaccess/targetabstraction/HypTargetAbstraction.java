/*
 * Extends the TrustZone target description with hypervisor support: it reports a hypervisor and
 * appends the HYPERVISOR space to the list its parent builds.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;

import java.util.List;

class HypTargetAbstraction extends TrustZoneTargetAbstraction
{
    HypTargetAbstraction(IArchitecture architecture)
    {
        super(architecture);
    }
    
    @Override
    public List<IAddressSpace> getAddressSpaces()
    {
        // Appending needs the parent's list to be modifiable.
        List<IAddressSpace> addressSpaces = super.getAddressSpaces();
        addressSpaces.add(ARMAddressSpaces.HYPERVISOR);
        return addressSpaces;
    }
    
    @Override
    public boolean hasHypervisor()
    {
        return true;
    }
}
