package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;

/**
 * A named memory access parameter with its value, handed to the target with a memory access.
 */
public class MemoryParameter extends IMemoryParameter
{
    /**
     * @param key the name of the parameter
     * @param value its value
     */
    public MemoryParameter(String key, long value)
    {
        super(key, value);
    }
}
