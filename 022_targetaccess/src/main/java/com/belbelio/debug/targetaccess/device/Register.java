package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * This class provides access to RPS registers
 */
public class Register extends RegisterBase
{
    private final ITargetRegisterServices m_registerAccess;
    
    /**
     * Extra properties we know about.
     */
    static class InternalProperties extends SimpleProperties
    {
        /**
         * Name of the device this register is on.
         */
        static final PropertyKey<String> DEVICE_NAME = new PropertyKey<String>("deviceName");

        /**
         * Read by isCoreRegister; when the flag is absent, the register counts as not a core
         * register.
         */
        static final PropertyKey<Boolean> CORE_REGISTER = new PropertyKey<Boolean>("coreRegister");
    }

    /**
     * The constructor for this class.
     * 
     * @param registerAccess The delegate used to provide access behavior
     * @param name The name of the register
     * @param deviceName The name of the device this register is on
     * @param size Size of the register in bits
     * @param properties The register properties
     * @param index An index used to sort the registers
     * @param configDBused Passed to the base class as its trustIndex flag
     * @throws DebugException 
     */
    public Register(ITargetRegisterServices registerAccess, String name, String deviceName, int size,
                    RegisterProperties properties, int index, boolean configDBused) throws DebugException {
        // configDBused becomes trustIndex. When it is true, the name is built with the given index
        // even for known register names.
        super(name, size, properties, index, configDBused);

        m_registerAccess = registerAccess;
        // When the caller supplied properties, m_properties is that same object, so the device
        // name is written into it.
        m_properties.setProperty(InternalProperties.DEVICE_NAME, deviceName);
    }
    

    /**
     * Get the value of this register.
     */
    @Override
    public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException 
    {
        return m_registerAccess.getRegisterValue(this, execContext);
    }

    /**
     * Set the value of this register.
     */
    @Override
    public void setValue(IExecutionContext execContext, byte[] data) throws DebugException, RegisterException,
                                                                            UnsupportedOperationException 
    {
        m_registerAccess.setRegisterValue(this, data, execContext);
        
        // Observers are notified only after the write returns without throwing.
        notifyObservers(execContext);
    }
    
    
    @Override
    public void clearCachedValue(IExecutionContext context) 
    {
        // If the register group is "Cacheable" the CP register cache is cleared too.
        try {
            // The CP register cache is cleared only when the register has a parent group marked
            // cacheable. The core register cache entry below is cleared in every case, unless
            // reading the properties throws first.
            if (m_properties.contains(PARENT_GROUP) && 
                    m_properties.getProperty(PARENT_GROUP).isCacheable()) 
            {
                
                //clear the cp register cache value from the RDDI layer
                m_registerAccess.clearCPRegsCache(context);
            }
            m_registerAccess.clearCoreRegsCacheValue(context, this);
        }
        catch (DebugException e) {
            // nothing we can do if we can't read the properties so ignore 
        }
    }
    
    /**
     * Whether this register is flagged as a core register.
     */
    boolean isCoreRegister() {
        try {
            // An absent flag, or a failure reading the properties, both answer false.
            if (!m_properties.contains(InternalProperties.CORE_REGISTER)) {
                return false;
            }
            
            return m_properties.getProperty(InternalProperties.CORE_REGISTER).booleanValue();
        }
        catch (DebugException e) {
        }
        return false;
    }
}
