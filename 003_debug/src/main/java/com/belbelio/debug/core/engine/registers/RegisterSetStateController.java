package com.belbelio.debug.core.engine.registers;

import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to store the state of register contexts to allow multiple different current register contexts at the same time.
 */
public class RegisterSetStateController
{

    /**
     * A plain HashMap with no synchronization, keyed by execution context equality.
     */
    private final Map<IExecutionContext, List<RegisterSetKey>> contextMap =
        new HashMap<IExecutionContext, List<RegisterSetKey>>();

    public List<RegisterSetKey> getContextRegisterSetKeys(IExecutionContext execContext)
    {
        return contextMap.get(execContext);
    }

    /**
     * @param contextKey the context to change (used as a key for the map of register set keys)
     * @param keys the keys
     */
    public void setContextRegisterSetKeys(IExecutionContext contextKey, List<RegisterSetKey> keys)
    {
        // The list is stored as given. Storing null makes RegisterContext fall back to the default
        // register set.
        contextMap.put(contextKey, keys);
    }

}
