package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.IRegisterAccess;

/**
 * Call setup before getCurrentCoreState, because shown implementations read registers that are
 * looked up during setup.
 */
public interface IExecutionContextStateInspector
{
    enum VectorTable {
        NORMAL,
        MONITOR,
        NON_SECURE,
        HYPERVISOR};
    
    /**
    * Class for holding core state representation.
    */
   class CoreState {
       /**
        * Left null by shown implementations when no address factory is passed.
        */
       public IAddress addr;
       public VectorTable vectorTable;
       /**
        * Starts non-null, so readers need no null check unless an implementation overwrites it.
        */
       public String registerFilter = "";
   }
    
    /**
     * Called so that an implementation can initialise anything it needs
     * (e.g. long version of the Program Counter).
     * 
     * @param registerAccess The object to use to access the registers
     * @throws DebugException if some error occurs (e.g. read fails)
     */
    void setup(IRegisterAccess registerAccess) throws DebugException;

    /**
     * Callback interface for when the execution state of an {@link IExecutionContext} changes.
     */
    interface IStateChangedObserver
    {
        /**
         * An {@link IExecutionContext}'s execution state has changed.
         * 
         * @param target The execution context that has changed
         */
        void executionContextStateChanged(IExecutionContext target);
    }

    /**
     * Add an {@link IStateChangedObserver} to monitor changes in the state of {@link IExecutionContext} objects.
     * 
     * @param observer The observer to register.
     */
    void addExecutionStateChangedObserver(IStateChangedObserver observer);
    
    /**
     * Get information about the current {@link IExecutionContext}'s core state.
     * @param execContext The {@link IExecutionContext} to check
     * @param addressFactory The {@link IAddressFactory} to use to get a {@link IAddress}
     * @return The {@link CoreState} information.
     * @throws DebugException if the state cannot be read
     */
    CoreState getCurrentCoreState(IExecutionContext execContext, IAddressFactory addressFactory) throws  DebugException;
}
