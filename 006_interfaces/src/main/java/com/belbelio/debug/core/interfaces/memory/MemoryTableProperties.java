package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.util.Tuple;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Memory-table property keys with presence checks and typed getters. Setters for most keys are in
 * MutableMemoryTableProperties. The primitive getters unbox the stored value, so call the matching
 * has method first; there is no default value.
 */
public class MemoryTableProperties extends MemoryProperties
{
    ///////////////////////////////////////////////////////////
    // Public Constants
    ///////////////////////////////////////////////////////////

    /**
     * Property defining whether the memory region supports read access. Value
     * type is {@link Boolean}.
     */
    static public final PropertyKey<Boolean> READ_ACCESS = new PropertyKey<Boolean>("readAccess"); //$NON-NLS-1$

    /**
     * Property defining whether the memory region is writeable. Value type is
     * {@link Boolean}.
     */
    static public final PropertyKey<Boolean> WRITE_ACCESS = new PropertyKey<Boolean>("writeAccess"); //$NON-NLS-1$

    /**
     * Property defining whether the memory region supports software breakpoint.
     * Value type is {@link Boolean}.
     */
    static public final PropertyKey<Boolean> SW_BREAKPOINT_ACCESS = new PropertyKey<Boolean>("SWBreakpointAccess"); //$NON-NLS-1$

    /**
     * Property defining whether the memory region supports hardware
     * breakpoints. Value type is {@link Boolean}.
     */
    static public final PropertyKey<Boolean> HW_BREAKPOINT_ACCESS = new PropertyKey<Boolean>("HWBreakpointAccess"); //$NON-NLS-1$

    /**
     * Property defining minimal access-width accepted by the memory system when accessing this region.
     * Value type is {@link Long}.
     */
    static public final PropertyKey<Long> ACCESS_WIDTH = new PropertyKey<Long>("accessWidth"); //$NON-NLS-1$

	/**
	 * Property defining image supporting the address range.
	 * Value type is {@link IImageSymbol}.
	 */
	static public final PropertyKey<IImageSymbol> IMAGE = new PropertyKey<IImageSymbol>("image"); //$NON-NLS-1$
    /**
     * Property giving the preferred cacheability for this address range.
     * Value type is {@link Boolean}.
     * <p>
     * If true then this range is cacheable.
     * If false then this range is non-cacheable.
     * If not set then cacheable attribute not set.
     */
    static public final PropertyKey<Boolean> CACHEABLE = new PropertyKey<Boolean>("cacheable"); //$NON-NLS-1$
    /**
     * Still stored and read through the deprecated has, get and set methods of this class and its
     * mutable subclass.
     */
    @Deprecated
    static public final PropertyKey<Boolean> CACHE_PREVENT_DIRTY = new PropertyKey<Boolean>("cachePreventDirty"); //$NON-NLS-1$
    /**
     * Property defining total number of cache entries.  This is a
     * combination of the number of buckets and the number of ways in
     * each one.
     * Value type is {@link Integer}.
     */
    static public final PropertyKey<Integer> CACHE_ENTRIES = new PropertyKey<Integer>("cacheEntries"); //$NON-NLS-1$
    /**
     * Value type is Integer. It is unboxed by getCacheEntrySize.
     */
    static public final PropertyKey<Integer> CACHE_ENTRY_SIZE = new PropertyKey<Integer>("cacheEntrySize"); //$NON-NLS-1$
    /**
     * Value type is Boolean.
     */
    static public final PropertyKey<Boolean> INVISIBLE = new PropertyKey<Boolean>("invisible"); //$NON-NLS-1$
    /**
     * Value type is String. It is returned as stored by getDescription.
     */
    static public final PropertyKey<String> DESCRIPTION = new PropertyKey<String>("description"); //$NON-NLS-1$
    /**
     * Value type is Boolean.
     */
    static public final PropertyKey<Boolean> VERIFY_WRITE = new PropertyKey<Boolean>("verifyWrite"); //$NON-NLS-1$

  /**
   * Value type is Boolean. Unlike the other keys, its setter is declared on this class rather than
   * the mutable subclass.
   */
  static public final PropertyKey<Boolean> CAN_WRITE_WHILE_EXECUTING = new PropertyKey<Boolean>("writeWhileExecuting"); //$NON-NLS-1$
  /**
   * Value type is Boolean. Its setter is also declared here.
   */
  static public final PropertyKey<Boolean> CAN_READ_WHILE_EXECUTING = new PropertyKey<Boolean>("readWhileExecuting"); //$NON-NLS-1$

  /**
   * Value type is Boolean. A disabled region takes no part in the memory map.
   */
  static public final PropertyKey<Boolean> DISABLED = new PropertyKey<Boolean>("disabled"); //$NON-NLS-1$

    ///////////////////////////////////////////////////////////
    // Public Interface
    ///////////////////////////////////////////////////////////

    static public class RangeSetComparator implements Comparator<Tuple<Integer, MemoryTableProperties>>, Serializable
    {
        /**
         * This comparator assumes both the ranges of components includes an address space.
         */
        public int compare(Tuple<Integer, MemoryTableProperties> lhs, Tuple<Integer, MemoryTableProperties> rhs)
        {
            // Entries sort by address space, then start address, then end address, then table
            // index. All three address values come from the RANGE property of each entry.
            try
            {
                // Get start and end address.
                IAddress lAddressStart = lhs.tb.getProperty(MemoryProperties.RANGE).getStart();
                IAddress rAddressStart = rhs.tb.getProperty(MemoryProperties.RANGE).getStart();
                // Address space is compared first, so ranges in different spaces never interleave,
                // whatever their numeric addresses.
                int result = lAddressStart.getAddressSpace().compareTo(rAddressStart.getAddressSpace());
                if (result == 0)
                {
                    // With equal starts the end decides. For example, 0x1000..0x10FF sorts before
                    // 0x1000..0x1FFF when its end compares lower.
                    if (lAddressStart.equals(rAddressStart))
                    {
                        IAddress lAddressEnd = lhs.tb.getProperty(MemoryProperties.RANGE).getEnd();
                        IAddress rAddressEnd = rhs.tb.getProperty(MemoryProperties.RANGE).getEnd();
                        result = lAddressEnd.compareTo(rAddressEnd);

                    }
                    else
                    {
                        result = lAddressStart.compareTo(rAddressStart);
                    }
                }
                // Without the index, a sorted set using this comparator would keep only one of two
                // entries with identical ranges.
                if (result == 0)
                {
                    // Use index as a tiebreaker
                    result = lhs.ta - rhs.ta;
                }

                return result;
            }
            catch (DebugException e)
            {
                // Ranges that cannot be read compare as equal
            }
            // Reached only when reading a range threw. Such an entry compares equal to any other,
            // and the index tiebreak is skipped.
            return 0;
        }
    }

    ///////////////////////////////////////////////////////////
    // Public Interface
    ///////////////////////////////////////////////////////////

    /**
     * Returns true if the memory range has the 'AccessWidth' property.
     *
     * @throws DebugException
     */
    public boolean hasAccessWidth() throws DebugException
    {
        // Checks presence only. A present Boolean property may still hold false.
        return contains(MemoryTableProperties.ACCESS_WIDTH);
    }

    /**
     * Returns true if the memory range has the 'CacheEntries' property.
     *
     * @throws DebugException
     */
    public boolean hasCacheEntries() throws DebugException
    {
        return contains(MemoryTableProperties.CACHE_ENTRIES);
    }

    /**
     * Returns true if the memory range has the 'CacheEntrySize' property.
     *
     * @throws DebugException
     */
    public boolean hasCacheEntrySize() throws DebugException
    {
        return contains(MemoryTableProperties.CACHE_ENTRY_SIZE);
    }

    /**
     * Returns true if the memory range has the 'CachePreventDirty' property.
     *
     * @throws DebugException
     */
    @Deprecated
    public boolean hasCachePreventDirty() throws DebugException
    {
        return contains(MemoryTableProperties.CACHE_PREVENT_DIRTY);
    }

    /**
     * Returns true if the memory range has the 'Cacheable' property.
     *
     * @throws DebugException
     */
    public boolean hasCacheable() throws DebugException
    {
        return contains(MemoryTableProperties.CACHEABLE);
    }

    /**
     * Returns true if the memory range has the 'Description' property.
     *
     * @throws DebugException
     */
    public boolean hasDescription() throws DebugException
    {
        return contains(MemoryTableProperties.DESCRIPTION);
    }

    /**
     * Returns true if the memory range has the 'HWBreakpointAccess' property.
     *
     * @throws DebugException
     */
    public boolean hasHardwareBreakpointAccess() throws DebugException
    {
        return contains(MemoryTableProperties.HW_BREAKPOINT_ACCESS);
    }

    /**
     * Returns true if the memory range has the 'Image' property.
     *
     * @throws DebugException
     */
    public boolean hasImage() throws DebugException
    {
        return contains(MemoryTableProperties.IMAGE);
    }

    /**
     * Returns true if the memory range has the 'Invisible' property.
     *
     * @throws DebugException
     */
    public boolean hasInvisible() throws DebugException
    {
        return contains(MemoryTableProperties.INVISIBLE);
    }

    /**
     * Returns true if the memory range has the 'ReadAccess' property.
     *
     * @throws DebugException
     */
    public boolean hasReadAccess() throws DebugException
    {
        return contains(MemoryTableProperties.READ_ACCESS);
    }

    /**
     * Returns true if the memory range has the 'SWBreakpointAccess' property.
     *
     * @throws DebugException
     */
    public boolean hasSoftwareBreakpointAccess() throws DebugException
    {
        return contains(MemoryTableProperties.SW_BREAKPOINT_ACCESS);
    }

    /**
     * Returns true if the memory range has the 'VerifyWrite' property.
     *
     * @throws DebugException
     */
    public boolean hasVerifyWrite() throws DebugException
    {
        return contains(MemoryTableProperties.VERIFY_WRITE);
    }

    /**
     * Returns true if the memory range has the 'WriteAccess' property.
     *
     * @throws DebugException
     */
    public boolean hasWriteAccess() throws DebugException
    {
        return contains(MemoryTableProperties.WRITE_ACCESS);
    }

    /**
     * Returns the 'AccessWidth' property. Property may not be available. Check
     * property using hasX() function.
     *
     * @throws DebugException
     */
    public long getAccessWidth() throws DebugException
    {
        // Unboxed to long, so there is no fallback when the property is unset.
        return getProperty(MemoryTableProperties.ACCESS_WIDTH).longValue();
    }

    /**
     * Returns the 'CacheEntries' property. Property may not be available. Check
     * property using hasX() function.
     *
     * @throws DebugException
     */
    public int getCacheEntries() throws DebugException
    {
        return getProperty(MemoryTableProperties.CACHE_ENTRIES).intValue();
    }

    /**
     * Returns the 'CacheEntrySize' property. Property may not be available.
     * Check property using hasX() function.
     *
     * @throws DebugException
     */
    public int getCacheEntrySize() throws DebugException
    {
        return getProperty(MemoryTableProperties.CACHE_ENTRY_SIZE).intValue();
    }

    /**
     * Returns the 'CachePreventDirty' property. Property may not be available.
     * Check property using hasX() function.
     *
     * @throws DebugException
     */
    @Deprecated
    public boolean getCachePreventDirty() throws DebugException
    {
        return getProperty(MemoryTableProperties.CACHE_PREVENT_DIRTY).booleanValue();
    }

    /**
     * Returns the 'Cacheable' property. Property may not be available. Check
     * property using hasX() function.
     *
     * @throws DebugException
     */
    public Boolean getCacheable() throws DebugException
    {
        // Returned boxed so the three states in the CACHEABLE doc (true, false, not set) are kept.
        // The other Boolean getters unbox instead.
        return getProperty(MemoryTableProperties.CACHEABLE);
    }

    /**
     * Returns the 'Description' property. Property may not be available. Check
     * property using hasX() function.
     *
     * @throws DebugException
     */
    public String getDescription() throws DebugException
    {
        return getProperty(MemoryTableProperties.DESCRIPTION);
    }

    /**
     * Returns the 'HWBreakpointAccess' property. Property may not be available.
     * Check property using hasX() function.
     *
     * @throws DebugException
     */
    public boolean getHardwareBreakpointAccess() throws DebugException
    {
        return getProperty(MemoryTableProperties.HW_BREAKPOINT_ACCESS).booleanValue();
    }

    /**
     * Returns the 'Image' property. Property may not be available. Check
     * property using hasX() function.
     *
     * @throws DebugException
     */
    public IImageSymbol getImage() throws DebugException
    {
        return getProperty(MemoryTableProperties.IMAGE);
    }

    /**
     * Returns the 'Invisible' property. Property may not be available. Check
     * property using hasX() function.
     *
     * @throws DebugException
     */
    public boolean getInvisible() throws DebugException
    {
        return getProperty(MemoryTableProperties.INVISIBLE).booleanValue();
    }

    /**
     * Returns the 'ReadAccess' property. Property may not be available. Check
     * property using hasX() function.
     *
     * @throws DebugException
     */
    public boolean getReadAccess() throws DebugException
    {
        return getProperty(MemoryTableProperties.READ_ACCESS).booleanValue();
    }
    /**
     * Returns the 'SWBreakpointAccess' property. Property may not be available.
     * Check property using hasX() function.
     *
     * @throws DebugException
     */
    public boolean getSoftwareBreakpointAccess() throws DebugException
    {
        return getProperty(MemoryTableProperties.SW_BREAKPOINT_ACCESS).booleanValue();
    }

    /**
     * Returns the 'VerifyWrite' property. Property may not be available. Check
     * property using hasX() function.
     *
     * @throws DebugException
     */
    public boolean getVerifyWrite() throws DebugException
    {
        return getProperty(MemoryTableProperties.VERIFY_WRITE).booleanValue();
    }

    /**
     * Returns the 'WriteAccess' property. Property may not be available. Check
     * property using hasX() function.
     *
     * @throws DebugException
     */
    public boolean getWriteAccess() throws DebugException
    {
        return getProperty(MemoryTableProperties.WRITE_ACCESS).booleanValue();
    }

    /**
     * Unboxed. Check hasCanReadWhileExecuting first.
     */
    public boolean getCanReadWhileExecuting() throws DebugException
    {
        return getProperty(MemoryTableProperties.CAN_READ_WHILE_EXECUTING).booleanValue();
    }

    public void setCanReadWhileExecuting(boolean canRead) throws DebugException
    {
        setProperty(MemoryTableProperties.CAN_READ_WHILE_EXECUTING, canRead);
    }

    /**
     * Unlike the other has methods, this declares no DebugException.
     */
    public boolean hasCanReadWhileExecuting()
    {
        return contains(MemoryTableProperties.CAN_READ_WHILE_EXECUTING);
    }

    /**
     * Unboxed. Check hasCanWriteWhileExecuting first.
     */
    public boolean getCanWriteWhileExecuting() throws DebugException
    {
        return getProperty(MemoryTableProperties.CAN_WRITE_WHILE_EXECUTING).booleanValue();
    }

    public void setCanWriteWhileExecuting(boolean canWrite) throws DebugException
    {
        setProperty(MemoryTableProperties.CAN_WRITE_WHILE_EXECUTING, canWrite);
    }

    public boolean hasCanWriteWhileExecuting()
    {
        return contains(MemoryTableProperties.CAN_WRITE_WHILE_EXECUTING);
    }

    public boolean hasDisabled() throws DebugException
    {
        return contains(MemoryTableProperties.DISABLED);
    }

    /**
     * Unboxed. Check hasDisabled first.
     */
    public boolean getDisabled() throws DebugException
    {
        return getProperty(MemoryTableProperties.DISABLED).booleanValue();
    }

    public void setDisabled(boolean disabled) throws DebugException
    {
        setProperty(MemoryTableProperties.DISABLED, disabled);
    }
}
