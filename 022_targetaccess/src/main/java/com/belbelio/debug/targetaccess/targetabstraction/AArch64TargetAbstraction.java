/*
 * Describes a 64-bit ARM target whose address spaces and state inspector both depend on
 * haveSecureDebugPrivilige(). Without that privilege only non-secure views are offered; with it
 * the list names each exception level and security state. The same test picks which V8 TrustZone
 * inspector is created, so the address list and the inspector follow one privilege decision.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;

import java.util.ArrayList;
import java.util.List;

public class AArch64TargetAbstraction extends BasicTargetAbstraction
{
    AArch64TargetAbstraction(IArchitecture architecture) throws FeatureNotSupportedException
    {
        super(architecture);
    }
    
    @Override
    public List<IAddressSpace> getAddressSpaces()
    {
        // A fresh list is built on each call, so callers may change it; for example, without the
        // privilege and with physical access the result is VIRTUAL64, VIRTUAL, PHYSICAL64.
        List<IAddressSpace> addressSpaces = new ArrayList<IAddressSpace>();
        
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
            // Physical access adds the secure and normal physical spaces, giving nine entries in
            // all.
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
        // Without the privilege the inspector reports only non-secure state.
        if (!haveSecureDebugPrivilige()) {
            return new V8TrustZoneNSOnlyExecutionContextStateInspector();
        } else {
            return new V8TrustZoneExecutionContextStateInspector();
        }
    }
}
