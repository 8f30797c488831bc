/*
 * Adds setters to the read-only MemoryTableProperties accessors, so a caller can fill in a memory
 * region's table attributes before others read them through the inherited has/get pairs. Each
 * setter stores its value under the matching MemoryTableProperties key through the inherited
 * setProperty.
 */
package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

public class MutableMemoryTableProperties extends MemoryTableProperties
{
    /**
     * The long argument is boxed to Long, the value type of ACCESS_WIDTH, so getAccessWidth can
     * read it back with longValue.
     */
    public void setAccessWidth(long value) throws DebugException
    {
        setProperty(MemoryTableProperties.ACCESS_WIDTH, value);
    }

    public void setCacheEntries(int value) throws DebugException
    {
        setProperty(MemoryTableProperties.CACHE_ENTRIES, value);
    }

    public void setCacheEntrySize(int value) throws DebugException
    {
        setProperty(MemoryTableProperties.CACHE_ENTRY_SIZE, value);
    }

    @Deprecated
    public void setCachePreventDirty(boolean value) throws DebugException
    {
        setProperty(MemoryTableProperties.CACHE_PREVENT_DIRTY, value);
    }

    /**
     * Takes a Boolean rather than a boolean because getCacheable returns the boxed value
     * unconverted, unlike the other flag getters.
     */
    public void setCacheable(Boolean value) throws DebugException
    {
        setProperty(MemoryTableProperties.CACHEABLE, value);
    }

    public void setDescription(String value) throws DebugException
    {
        setProperty(MemoryTableProperties.DESCRIPTION, value);
    }

    /**
     * Writes the same HW_BREAKPOINT_ACCESS key that hasHardwareBreakpointAccess and
     * getHardwareBreakpointAccess read.
     */
    public void setHardwarebreakpointAccess(boolean value) throws DebugException
    {
        setProperty(MemoryTableProperties.HW_BREAKPOINT_ACCESS, value);
    }

    public void setImage(IImageSymbol value) throws DebugException
    {
        setProperty(MemoryTableProperties.IMAGE, value);
    }

    public void setInvisible(boolean value) throws DebugException
    {
        setProperty(MemoryTableProperties.INVISIBLE, value);
    }

    public void setReadAccess(boolean value) throws DebugException
    {
        setProperty(MemoryTableProperties.READ_ACCESS, value);
    }

    public void setSoftwarebreakpointAccess(boolean value) throws DebugException
    {
        setProperty(MemoryTableProperties.SW_BREAKPOINT_ACCESS, value);
    }

    public void setVerifyWrite(boolean value) throws DebugException
    {
        setProperty(MemoryTableProperties.VERIFY_WRITE, value);
    }

    public void setWriteAccess(boolean value) throws DebugException
    {
        setProperty(MemoryTableProperties.WRITE_ACCESS, value);
    }

}
