/*
 * Describes a 64-bit ARM TrustZone target, offering non-secure views when
 * haveSecureDebugPrivilige() is false and per-exception-level secure and normal views when it is
 * true. The same test selects the V8 TrustZone inspector, so the listed spaces and the reported
 * core state follow one privilege decision.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;

import java.util.ArrayList;
import java.util.List;

public class AArch64TrustZoneTargetAbstraction extends TrustZoneTargetAbstraction
{
    AArch64TrustZoneTargetAbstraction(IArchitecture architecture)
    {
        super(architecture);
    }
    
    @Override
    public List<IAddressSpace> getAddressSpaces()
    {
        List<IAddressSpace> addressSpaces = new ArrayList<IAddressSpace>();
        
        // For example, without the privilege and without physical access the list is VIRTUAL64
        // then VIRTUAL.
        if (!haveSecureDebugPrivilige()) {
            addressSpaces.add(ARMAddressSpaces.VIRTUAL64);
            addressSpaces.add(ARMAddressSpaces.VIRTUAL);
            if (hasPhysicalMemAccess) {
                addressSpaces.add(ARMAddressSpaces.PHYSICAL64);
            }
        } else {
            addressSpaces.add(ARMAddressSpaces.EL1_SECURE64);
            addressSpaces.add(ARMAddressSpaces.EL1_NORMAL64);
            addressSpaces.add(ARMAddressSpaces.EL2_64);
            addressSpaces.add(ARMAddressSpaces.EL3_64);
            addressSpaces.add(ARMAddressSpaces.SECURE);
            addressSpaces.add(ARMAddressSpaces.NORMAL);
            addressSpaces.add(ARMAddressSpaces.HYPERVISOR);
            // With physical access the secure branch yields nine spaces, the last two being secure
            // and normal physical.
            if (hasPhysicalMemAccess) {
                addressSpaces.add(ARMAddressSpaces.SECURE_PHYSICAL64);
                addressSpaces.add(ARMAddressSpaces.NORMAL_PHYSICAL64);
            }
        }
        return addressSpaces;
    }
    
    @Override
    public IExecutionContextStateInspector getExecutionContextStateInspector()
    {
        // A new inspector is created on each call and needs its own setup.
        if (!haveSecureDebugPrivilige()) {
            return new V8TrustZoneNSOnlyExecutionContextStateInspector();
        } else {
            return new V8TrustZoneExecutionContextStateInspector();
        }
    }
}
