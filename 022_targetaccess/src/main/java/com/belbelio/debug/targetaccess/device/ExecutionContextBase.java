/*
 * Abstract base that ties an execution context to the DTSL device it represents, which subclasses
 * read through the final m_device field.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.target.operatingsystem.AbstractExecutionContext;
import com.belbelio.debug.dtsl.interfaces.IDevice;

/**
 * Base class for execution contexts that matched specific devices
 * 
 */
abstract class ExecutionContextBase extends AbstractExecutionContext{

    protected final IDevice m_device;
    
    ExecutionContextBase(long contextId, IDevice device) {
        super(contextId, null, null);
        m_device = device;
    }
    
    @Override
    public String toString(){
        // Produces ExecutionContext[name_id]; for example, a device named X with identifier 3
        // gives ExecutionContext[X_3].
        StringBuilder builder = new StringBuilder("ExecutionContext["); //$NON-NLS-1$
        builder.append(m_device.getName());
        builder.append("_");
        builder.append(getIdentifier());
        builder.append("]"); //$NON-NLS-1$
        return builder.toString();
    }
    
}
