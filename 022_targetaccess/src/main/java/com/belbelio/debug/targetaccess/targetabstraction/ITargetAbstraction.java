package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.targetaccess.device.ITargetRegisterServices;

import java.util.List;

/**
 * Call tellPhysicalAddressCaps before getAddressSpaces. Shown implementations read the flag on
 * each call and add physical spaces only when it was set to true.
 */
public interface ITargetAbstraction
{    
    /**
     * Called per connection to allow for gathering of device-specific attributes 
     * and parameters influencing the target abstraction. 
     * NOTE: To reduce latency, this method should NOT perform any target comms.
     * 
     * @param executionContextSupport An {@link IExecutionContextSupport} which may be 
     * used to find out about cores on this device (although the method should
     * be as latency-free as possible).
     * @param regAccess
     *            The {@link ITargetRegisterServices} to use to access any description for register accessibility i.e. structure, type of
     *            registers and so on
     */
    void setTargetAccessors(IExecutionContextSupport executionContextSupport, ITargetRegisterServices regAccess);
    
    /**
     * Gets the architecture this target abstraction applies to.
     * @return the architecture implemented.
     */
    IArchitecture getArchitecture();
    
    /**
     * Gets a list of the address spaces used by this architecture's devices.
     * @return A List of implemented {@link IAddressSpace} enums.
     */
    List<IAddressSpace> getAddressSpaces();
    
    /**
     * Used to query whether trust zone is supported or not.
     * @return 'true' if implementation supports trust zone and 'false' otherwise
     */
    boolean hasTrustZone();

    /**
     * Used to query whether the CPU supports hypervisor or not.
     * @return 'true' if implementation supports hypervisor and 'false' otherwise
     */
    boolean hasHypervisor();
    
    /**
     * Used to query if privileges enable debugging of secure address spaces.
     * @return 'true' if implementation supports secure privilege debugging and 'false' otherwise
     */
    boolean haveSecureDebugPrivilige();
    
    /**
     * Tell us it can read physical memory addresses
     * 
     * @param yesNo
     */
    void tellPhysicalAddressCaps(boolean yesNo);

    /**
     * Gets an object for inspecting the current core state of an execution context.
     * 
     * @return IExecutionContextStateInspector
     */
    IExecutionContextStateInspector getExecutionContextStateInspector();
}
