/*
 * Models one execution context of a device as a core, named after an optional sub-core device or
 * else after its numeric id; a sub-core's name is also stored as the trace identifier.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

public class MPThreadExecutionContext extends ExecutionContextBase
{
    private static Log m_log = LogFactory.getLog(MPThreadExecutionContext.class);
    
    String m_Name;
    
    /**
     * With a null sub-core the name falls back to the id, so id 3 gives "3" and no trace
     * identifier is set.
     */
    MPThreadExecutionContext(long executionContextId, IDevice targetDevice, IDevice subCore)
    {
        super(executionContextId, targetDevice);

        if (subCore != null)
        {
            m_Name = subCore.getName();
            try
            {
                this.getContextProperties().setTraceIdentifier(subCore.getName());
            }
            catch (PropertyException e)
            {
                // A failed property write only logs a warning, so construction still succeeds with
                // the name kept.
                m_log.warn(Messages.FAILED_TO_SET_TRACE_IDENTIFIER.format(m_Name), e);
            }
        }
        else
        {
            m_Name = String.valueOf(executionContextId);        
        }
    }
    
    MPThreadExecutionContext(long executionContextId, IDevice targetDevice)
    {
        this(executionContextId, targetDevice, null);
    }

    @Override
    public String getName()
    {
        return m_Name; 
    }

    @Override
    public ExecutionContextKind getKind()
    {
        // Reports CORE whichever constructor was used.
        return ExecutionContextKind.CORE;
    }
}
