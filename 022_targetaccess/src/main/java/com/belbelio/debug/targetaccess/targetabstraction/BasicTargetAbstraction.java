/*
 * Supplies a minimal ARM target description: 32-bit virtual space, physical space only when told
 * the target can read it, no TrustZone, hypervisor or secure debug privilege, and a PC-only state
 * inspector. Subclasses read the package-private fields directly, so tellPhysicalAddressCaps must
 * be called before getAddressSpaces for physical space to appear.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.targetaccess.device.ITargetRegisterServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Simplistic generic implementation of the {@link ITargetAbstraction} interface. 
 * To be sub-classed by more specific implementations of {@link ITargetAbstraction}.
 *
 */
class BasicTargetAbstraction implements ITargetAbstraction
{
    final IArchitecture architecture;
    
    /**
     * Null until setTargetAccessors supplies them.
     */
    ITargetRegisterServices regAccess;
    IExecutionContextSupport execContextSupport;
    /**
     * False until tellPhysicalAddressCaps(true); the subclasses here check it to decide whether to
     * add a physical space.
     */
    boolean hasPhysicalMemAccess;

    BasicTargetAbstraction(IArchitecture architecture)
    {
        this.architecture = architecture;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setTargetAccessors(IExecutionContextSupport executionContextSupport, ITargetRegisterServices regAccess)
    {
        this.regAccess = regAccess;
        this.execContextSupport = executionContextSupport;
    }
    
    /**
     * {@inheritDoc}
     */
    public IArchitecture getArchitecture()
    {
        return architecture;
    }

    /**
     * {@inheritDoc}
     */
    public List<IAddressSpace> getAddressSpaces()
    {
        // Built anew on each call, so a caller or subclass may append to it; with physical access
        // the result is VIRTUAL then PHYSICAL, without it just VIRTUAL.
        List<IAddressSpace> addressSpaces = new ArrayList<IAddressSpace>();
        addressSpaces.add(ARMAddressSpaces.VIRTUAL);
        
        if (hasPhysicalMemAccess)
        {
            addressSpaces.add(ARMAddressSpaces.PHYSICAL);
        }
        return addressSpaces;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean hasTrustZone()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasHypervisor()
    {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean haveSecureDebugPrivilige() {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public void tellPhysicalAddressCaps(boolean yesNo)
    {
        hasPhysicalMemAccess = yesNo;
    }
       
    /**
     * {@inheritDoc}
     */
    public IExecutionContextStateInspector getExecutionContextStateInspector()
    {
        // Each call returns a new inspector, and each one needs its own setup before use.
        return new BasicExecutionContextStateInspector();
    }
}
