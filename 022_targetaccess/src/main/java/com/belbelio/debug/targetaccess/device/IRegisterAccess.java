package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Collection;

/**
 * Register lookup with value caching that can be disabled, re-enabled and cleared.
 */
public interface IRegisterAccess {
    
   /**
     * This method returns the specified register.
     */
    RegisterBase getRegister(String registerPath) throws DebugException;
    
    public void disableCaches();
    
    public void enableCaches();
    
    public void clearCaches();
    
    /**
     * Clears cached values for one context only. Use clearCaches() for all contexts.
     */
    public void clearCaches(IExecutionContext context);
    
    /**
     * Set the registers to prefetch when the target stops.
     * 
     */
    public void setPrefetchOnStopRegisters(Collection<IRegister> regs) throws RegisterException,PropertyException, DebugException;
    
    /**
     * Clear all caches associated with this ExecutionContext
     * 
     * @param context
     */
    void removeExecutionContext(IExecutionContext context);

}
