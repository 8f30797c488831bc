package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;

/**
 * Properties of a memory area.
 */
public class MemoryProperties extends SimpleProperties
{
    /**
     * The address range of the area. Value type is {@link IAddressRange}.
     */
    static public final PropertyKey<IAddressRange> RANGE = new PropertyKey<IAddressRange>("range"); //$NON-NLS-1$

    /**
     * Returns true if the memory area has the 'Range' property.
     *
     * @throws DebugException
     */
    public boolean hasRange() throws DebugException
    {
        return contains(MemoryProperties.RANGE);
    }

    /**
     * Returns the 'Range' property. Property may not be available.
     *
     * @throws DebugException
     */
    public IAddressRange getRange() throws DebugException
    {
        return getProperty(MemoryProperties.RANGE);
    }

    public void setRange(IAddressRange range) throws DebugException
    {
        setProperty(MemoryProperties.RANGE, range);
    }
}
