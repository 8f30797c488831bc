/*
 * Execution context for a single core device, named after that device and always of kind CORE.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * A core device execution context. The context name is the device name.
 * 
 */
public class DeviceExecutionContext extends ExecutionContextBase {

    private static Log m_log = LogFactory.getLog(DeviceExecutionContext.class);
    
    DeviceExecutionContext(long contextId, IDevice device) {
        super(contextId, device);
        // Sets the context's trace identifier to the device name; a PropertyException is only
        // logged as a warning, so construction still succeeds.
        try {
            getContextProperties().setTraceIdentifier(device.getName());
        } catch (PropertyException e) {
            m_log.warn(Messages.FAILED_TO_SET_TRACE_IDENTIFIER.format(getName()),e);
        }
    }
    
    public String getName() {
        return m_device.getName();
    }

    public ExecutionContextKind getKind() {
        return ExecutionContextKind.CORE;
    }

}
