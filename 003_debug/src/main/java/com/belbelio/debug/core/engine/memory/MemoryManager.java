/*
 * Keeps an ordered list of memory regions, both user-created and automatic, and merges their
 * properties into a lazily built list of visible entries in which regions added later take
 * precedence. Creating a region checks its access width and alignment before adding it. Every
 * change to the map clears the visible cache, rebuilds cacheability state from each region's
 * cacheable property, and sends a MemoryMapChangedEvent unless the region is marked invisible.
 * Automatic regions are remembered with their memory access, so reset() can restore them and their
 * read and write handlers. Reset events, register writes and contexts leaving the stopped state
 * also rebuild the cacheability state.
 */
package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.RegisterWriteEvent;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandlerManager;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.math.Numbers;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;
import com.belbelio.util.TupleSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of an {@link IMemoryManager}. This implementation manages
 * all user-defined and automatically created regions.
 * <p>
 * Main tasks:
 * <ul>
 *   <li> manage new and existing user-defined regions
 *   <li> merge properties into the resolved visible regions.
 *   <li> check regions for valid access widths and alignment
 *   <li> register memory access handlers for the automatically created regions
 *   <li> search for regions
 *   <li> listens to certain events to cleanup the cache state of regions.
 * </ul>
 */
public class MemoryManager implements IMemoryManager
{
  private static final Log log = LogFactory.getLog(MemoryManager.class);

  /**
   * Used to register the event observers and to send MemoryMapChangedEvent.
   */
  private IConnectionPrivateImplementation connection;
  private final IMemoryHandlerManager handlerManager;

  /**
   * Shared with the handler manager; cleanupCacheState clears it and refills it from the regions'
   * cacheable properties.
   */
  private final MemoryCacheabilityMap cacheManager;
  /**
   * Only stored and reported by useCache(); nothing else in this class reads it.
   */
  private boolean useCache = true;

  /**
   * Next user region number. It is only incremented, so numbers of deleted regions are not reused,
   * and reset() does not rewind it.
   */
  private int regionNumber;

  /**
   * This is a list rather than a map because the order in which the
   * regions were added decides their precedence.
   */
  protected List<Region> memoryRegions;

  /**
   * Automatic regions paired with their memory access. Deleting a region does not remove its entry
   * here, so reset() restores it.
   */
  private final TupleList<Region, ITargetMemoryAccess> defaultMemoryRegions = new TupleList<Region, ITargetMemoryAccess>();
  /**
   * Cached result of getVisibleRegions; null means stale. Every map change sets it to null, and
   * the next lookup rebuilds it.
   */
  private List<MemoryTableProperties> visibleProperties;

  public MemoryManager(IConnectionPrivateImplementation connection) throws DebugException
  {
    this.memoryRegions = new ArrayList<Region>();
    this.connection = connection;
    this.cacheManager = new MemoryCacheabilityMap();
    // The handler manager receives this manager and the shared cacheability map.
    this.handlerManager =  new MemoryHandlerManager(connection, this, this.cacheManager);

    // Region numbers start at 1; 0 is used for invisible regions.
    this.regionNumber = 1;

    // Any reset event discards temporary caching and reapplies the regions' cacheable settings.
    connection.getEventManager().addEventObserver(ResetEvent.class, new IEventObserver<IEvent>()
    {
      @Override
      public void observeEvent(IEvent event)
      {
        cleanupCacheState();
      }
    });

    connection.getEventManager().addEventObserver(ExecutionStateChangedEvent.class, new IEventObserver<ExecutionStateChangedEvent>()
    {
      @Override
      public void observeEvent(ExecutionStateChangedEvent event)
      {
        // cleanupCacheState runs once for each status that matches, so one event can rebuild the
        // state several times.
        for (IExecutionStatus status : event.getExecutionContextExecutionStatuses())
        {
          // Only a context that is now running and whose status changed triggers the rebuild;
          // stopped contexts leave the cache state alone.
          if (!status.isStopped() && status.hasStatusChanged())
          {
            cleanupCacheState();
          }
        }
      }
    });

    connection.getEventManager().addEventObserver(RegisterWriteEvent.class, new IEventObserver<RegisterWriteEvent>()
    {
      @Override
      public void observeEvent(RegisterWriteEvent event)
      {
        // A register write also rebuilds the cacheability state.
        cleanupCacheState();
      }
    });
  }

  @Override
  public IMemoryHandlerManager getHandlerManager() throws DebugException
  {
    return handlerManager;
  }

  /**
   * Linear scan in insertion order; asking for 0 returns true whenever any invisible region
   * exists.
   */
  public synchronized boolean regionExists(int regionNumber)
  {
    for (Region region : memoryRegions)
    {
      if (region.getUserRegionNumber() == regionNumber)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @param range - The range to apply a handler
   * @param regionProperties - The properties
   * @param tma  - The target memory access
   */
  @Override
  public synchronized void createAutoRegion(IAddressRange range, MemoryTableProperties regionProperties, ITargetMemoryAccess tma) throws DebugException
  {
    // Invisible regions get number 0 and leave the counter untouched.
    int number = allocateRegionNumber(regionProperties);
    Region region = new Region(range, regionProperties, number);

    // The range is recorded in the properties before validation, so if createRegion throws, the
    // properties keep the range and the allocated number is spent, but no region is added.
    regionProperties.setRange(range);

    // The handlers are registered only after validation succeeds, because createRegion throws
    // first on a bad access width.
    createRegion(region);

    // The same memory access serves both reads and writes over the whole range.
    handlerManager.addHandler(range, tma, IMemoryHandlerManager.MemoryOp.READ);
    handlerManager.addHandler(range, tma, IMemoryHandlerManager.MemoryOp.WRITE);

    // Remembered so that reset() can rebuild this region and its handlers.
    defaultMemoryRegions.add(region, tma);
  }

  /**
   * This really means: create a user memory region.
   */
  @Override
  public synchronized int createRegion(IAddressRange range, MemoryTableProperties regionProperties) throws DebugException
  {
    // Returns 0 for an invisible region; deleteRegion(0) would then find whichever invisible
    // region was added first.
    int number = allocateRegionNumber(regionProperties);
    Region region = new Region(range, regionProperties, number);

    regionProperties.setRange(range);

    createRegion(region);

    return number;
  }

  @Override
  public synchronized void deleteRegion(int regionNumber) throws DebugException
  {
    // findRegion throws when the number is unknown, so remove never receives null. Deleting an
    // automatic region this way leaves its handlers registered.
    Region region = findRegion(regionNumber);
    this.memoryRegions.remove(region);

    memoryMapChanged(region);
  }

  public synchronized void disableRegion(int regionNumber) throws PropertyException, DebugException
  {
    Region region = findRegion(regionNumber);
    // Disabled regions are skipped by getVisibleRegions but still appear in getEntrySet, and
    // cleanupCacheState still applies their cacheable setting.
    region.getProperties().setDisabled(true);

    memoryMapChanged(region);
  }

  public synchronized void enableRegion(int regionNumber) throws PropertyException, DebugException
  {
    Region region = findRegion(regionNumber);
    region.getProperties().setDisabled(false);

    memoryMapChanged(region);
  }

  /**
   * Drops every user region and every handler, then re-adds the automatic regions in their
   * original order. It neither fires an event nor rebuilds the cacheability state.
   */
  public synchronized void reset()
  {
    visibleProperties = null;

    memoryRegions = new ArrayList<Region>();
    handlerManager.clearHandlers();

    for (Tuple<Region,ITargetMemoryAccess> t : defaultMemoryRegions)
    {
      memoryRegions.add(t.ta);
      handlerManager.addHandler(t.ta.range, t.tb,  IMemoryHandlerManager.MemoryOp.READ);
      handlerManager.addHandler(t.ta.range, t.tb,  IMemoryHandlerManager.MemoryOp.WRITE);
    }
  }

  @Override
  public synchronized void remove(MemoryTableProperties properties) throws DebugException
  {
    // A region matches when each key in the given properties is present in it with an equal value;
    // empty properties therefore match, and delete, every region.
    final List<Region> regionsToDelete = new ArrayList<Region>();
    for (Region region : memoryRegions)
    {
      if (propertiesMatch(region.getProperties(), properties))
      {
        regionsToDelete.add(region);
      }
    }

    deleteRegions(regionsToDelete);
  }// end remove

  public void setUseCache(boolean useCache)
  {
    this.useCache = useCache;
  }

  @Override
  public boolean useCache()
  {
    return this.useCache;
  }// end useCache

  /**
   * Subset test: every key of candidate must exist in propertiesToMatch with an equal value; extra
   * keys in propertiesToMatch are ignored.
   */
  private boolean propertiesMatch(MemoryTableProperties propertiesToMatch, MemoryTableProperties candidate) throws DebugException
  {
    for (PropertyKey<?> key : candidate.getPropertyKeys())
    {
      if (propertiesToMatch.contains(key))
      {
        if (!(propertiesToMatch.getProperty(key).equals(candidate.getProperty(key))))
        {
          return false;
        }
      }
      else
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Unlike remove(), this requires an exact match: same key set and equal values.
   */
  public synchronized void deleteRegion(MemoryTableProperties regionProperties) throws DebugException
  {
    final List<Region> regionsToDelete = new ArrayList<Region>();
    for (Region region : memoryRegions)
    {
      MemoryTableProperties candidateProperties = region.getProperties();
      if (checkEquals(regionProperties, candidateProperties))
      {
        regionsToDelete.add(region);
      }
    }

    deleteRegions(regionsToDelete);
  }// end deleteRegion

  /**
   * For example, {RANGE, ACCESS_WIDTH} does not equal {RANGE} even when the shared values agree,
   * because the key sets differ.
   */
  private boolean checkEquals(MemoryTableProperties regionProperties, MemoryTableProperties candidateProperties) throws DebugException
  {
    Set<PropertyKey<?>> regionKeys = regionProperties.getPropertyKeys();
    Set<PropertyKey<?>> candidateKeys = candidateProperties.getPropertyKeys();

    if (!regionKeys.equals(candidateKeys))
    {
      return false;
    }

    for (PropertyKey<?> key : regionKeys)
    {
      if (!regionProperties.getProperty(key).equals(candidateProperties.getProperty(key)))
      {
        return false;
      }
    }// end for

    return true;
  }// end checkEquals

  @Override
  public synchronized int deleteImageRegions() throws DebugException
  {
    // Returns how many regions with an image were removed; 0 still rebuilds the cache and fires
    // the event.
    final List<Region> regionsToDelete = new ArrayList<Region>();
    for (Region region : memoryRegions)
    {
      if (region.getProperties().hasImage())
      {
        regionsToDelete.add(region);
      }
    }// end for

    deleteRegions(regionsToDelete);
    return regionsToDelete.size();
  }// end deleteImageRegions

  public synchronized TupleSet<Integer, MemoryTableProperties> getEntrySet()
  {
    // Keyed by region number. Visible numbers are unique because the counter only grows, so no
    // entry overwrites another; iteration order follows the HashMap.
    final Map<Integer, MemoryTableProperties> regionMap = new HashMap<Integer, MemoryTableProperties>();

    for (Region region : memoryRegions)
    {
      // Skip invisible regions, which have region number 0.
      if (region.getUserRegionNumber() > 0)
      {
        regionMap.put(region.getUserRegionNumber(), region.getProperties());
      }
    }

    TupleSet<Integer, MemoryTableProperties> result = new TupleSet<Integer, MemoryTableProperties>();
    for (Map.Entry<Integer, MemoryTableProperties> entry : regionMap.entrySet())
    {
      result.add(entry.getKey(), entry.getValue());
    }
    return result;
  }// end getEntrySet

  @Override
  public synchronized MemoryTableProperties getProperties(IAddress address) throws DebugException
  {
    // Returns the first merged entry whose range contains the address; addresses that are only in
    // disabled regions fall through to the empty default.
    for (MemoryTableProperties properties : getVisibleRegions())
    {
      if (properties.getRange().contains(address))
      {
        return properties;
      }
    }

    // Return an empty set of properties by default.
    return new MemoryTableProperties();
  }

  @Override
  public synchronized List<MemoryTableProperties> getProperties(IAddressRange range) throws DebugException
  {
    final List<MemoryTableProperties> result = new ArrayList<MemoryTableProperties>();

    // Entries are returned in the same order as the merged list, including partial overlaps at
    // either end.
    for (MemoryTableProperties properties : getVisibleRegions())
    {
      IAddressRange regionRange = properties.getRange();

      if (regionRange.overlaps(range))
      {
        result.add(properties);
      }
    }

    return result;
  }

  /**
   * @return List of Region objects that correspond to regions within the range
   */
  protected List<Region> findMemoryRegions(IAddressRange range) throws AddressFormatException
  {
    final List<Region> regions = new ArrayList<Region>();

    for (Region region : memoryRegions)
    {
      if (region.getRange().overlaps(range))
      {
        regions.add(region);
      }
    }

    // Return these regions in order of precendence for their use:
    // regions added later come first.
    Collections.reverse(regions);
    return regions;
  }

  @Override
  public boolean isNoMemoryMapDefined() throws DebugException
  {
    // Returns true when no region exists.
    return memoryRegions.isEmpty();
  }

  @Override
  public void cacheRangeTemporarily(IAddressRange range) throws DebugException
  {
    // This is to indicate that this memory is cacheable for the purposes of
    // an increased number of memory accesses (for example, whilst stepping a line of code).
    // The cache state is rebuilt by deleteTemporaryCachedRegions.
    this.cacheManager.cacheRange(range);
  }

  @Override
  public int flushAllCachedRegions()
  {
    return this.handlerManager.flushAllCachedRegions();
  }

  @Override
  public void deleteTemporaryCachedRegions() throws DebugException
  {
    this.cleanupCacheState();
  }

  /**
   * Builds the merged view: disabled regions are dropped, the rest are reversed so the newest is
   * first, RangeGetter splits them into sub-ranges, and each sub-range collects properties from
   * every overlapping region, with the first value for a key winning. For example, if A (width 32)
   * is added before B (width 16) and both cover a sub-range, B is merged first, so the result has
   * width 16.
   */
  private List<MemoryTableProperties> getVisibleRegions() throws PropertyException, DebugException
  {
    if (visibleProperties != null)
    {
      return visibleProperties;
    }

    final List<Region> regions = new ArrayList<Region>();
    for (Region region : memoryRegions)
    {
      // Skip regions that are disabled.
      if (region.getProperties().hasDisabled() && region.getProperties().getDisabled())
      {
        continue;
      }

      regions.add(region);
    }

    // Order the regions by precendence for their merging:
    // regions added later come first.
    Collections.reverse(regions);
    final List<MemoryTableProperties> listOfVisibleRegions = new ArrayList<MemoryTableProperties>();
    // Each sub-range becomes one entry in the result.
    final List<IAddressRange> ranges = RangeGetter.getAllRanges(regions);

    for (IAddressRange subRange : ranges)
    {
      // Merge the properties of all overlapping regions together in order of precendence.
      MutableMemoryTableProperties properties = new MutableMemoryTableProperties();
      properties.setRange(subRange);

      for (Region region : regions)
      {
        if (!region.getRange().overlaps(subRange))
        {
          continue;
        }

        mergeProperties(properties, region.getProperties());
      }

      // Entries therefore always carry an access width, 0 meaning none was given.
      if (!properties.hasAccessWidth())
      {
        // Without explicit access width properties, we use the value 0 or
        // default handling.
        properties.setAccessWidth(0L);
      }

      listOfVisibleRegions.add(properties);
    }

    // The cached list itself is returned to callers until the next change clears it.
    this.visibleProperties = listOfVisibleRegions;
    return listOfVisibleRegions;
  }

  private boolean isValidAccessWidth(long accessWidth) throws PropertyException, DebugException
  {
    // Accepts exactly 8, 16, 32 and 64 bits; for example, 24 fails the power-of-two test and 128
    // exceeds the bound.
    if (accessWidth < 8 || accessWidth > 64 || !Numbers.isPowerOfTwo(accessWidth))
    {
      return false;
    }

    return true;
  }

  /**
   * @return the unique identifier for the region.
   */
  private int allocateRegionNumber(MemoryTableProperties properties) throws DebugException
  {
    if (properties.hasInvisible() && properties.getInvisible())
    {
      return 0;
    }
    return this.regionNumber++;
  }

  private void createRegion(Region region) throws DebugException
  {
    // Validation comes before the add, so a region with a bad width or alignment never enters the
    // list.
    checkAccessWidth(region);
    memoryRegions.add(region);

    memoryMapChanged(region);
  }

  private void deleteRegions(List<Region> regions) throws AddressFormatException, DebugException
  {
    // Region does not override equals, so removal is by identity of the collected regions.
    this.memoryRegions.removeAll(regions);

    this.visibleProperties = null;
    cleanupCacheState();
    // Passing null makes fireEvent send the event even when every removed region was invisible or
    // nothing was removed.
    fireEvent(null); // null always sends the event
  }// end deleteRegions

  /*
   * -- Utilities -----------------------------------------------------
   */

  private void mergeProperties(MutableMemoryTableProperties props1, MemoryTableProperties props2)
      throws PropertyException, DebugException
  {
    for (PropertyKey<?> key : props2.getPropertyKeys())
    {
      mergeProperty(props1, props2, key);
    }
  }

  private <T> void mergeProperty(MutableMemoryTableProperties properties1,
      MemoryTableProperties properties2, PropertyKey<T> key)
          throws PropertyException, DebugException
  {
    // If the first properties don't contain a value for a certain key that
    // the second set does, copy the value to the first.
    if (!properties1.contains(key) && properties2.contains(key))
    {
      // The first value set for a key is kept, which is how regions earlier in the reversed list
      // override later ones.
      properties1.setProperty(key, properties2.getProperty(key));
    }
  }

  public static class Region implements RangeGetter.RangeProvider
  {
    private final IAddressRange range;
    private final MemoryTableProperties properties;
    private final int userRegionNumber;

    /**
     * A range whose end is null is rejected before the properties and number are stored.
     */
    Region(IAddressRange range, MemoryTableProperties properties, int userRegionNumber) throws DebugException
    {
      this.range = range;

      IAddress end = range.getEnd();
      IAddress start = range.getStart();

      if (end == null)
      {
        throw new DebugException(Messages.ZERO_LENGTH_REGION.format(start));
      }

      this.properties = properties;
      this.userRegionNumber = userRegionNumber;
    }

    @Override
    public IAddressRange getRange()
    {
      return range;
    }

    public MemoryTableProperties getProperties()
    {
      return properties;
    }

    public int getUserRegionNumber()
    {
      return userRegionNumber;
    }

    @Override
    public String toString()
    {
      return getUserRegionNumber() + ":" + getRange() + ":" + getProperties();
    }
  }

  /**
   * Returns the numbered regions sorted by the range comparator, with regions flagged invisible
   * removed.
   */
  public TupleList<Integer, MemoryTableProperties> listVisibleEntries() throws DebugException
  {
    TupleList<Integer, MemoryTableProperties> sortedList = new TupleList<Integer, MemoryTableProperties>();
    sortedList.addAll(getEntrySet());

    // Thrown also when only invisible regions exist, since getEntrySet skips number 0.
    if (sortedList.isEmpty())
    {
      // Memory regions' data hasn't been populated yet.
      throw new DebugException(Messages.MEMORY_INFORMATION_NOT_AVAILABLE);
    }

    Iterator<Tuple<Integer, MemoryTableProperties>> it = sortedList.iterator();
    while (it.hasNext())
    {
      Tuple<Integer, MemoryTableProperties> e = it.next();
      if (e.tb.hasInvisible() && e.tb.getInvisible())
      {
        it.remove();
      }// end if
    }// end while

    Collections.sort(sortedList, new MemoryTableProperties.RangeSetComparator());
    return sortedList;
  }

  /**
   * Cleans up internal cached memory areas and informs that the memory
   * map has changed.
   */
  private void memoryMapChanged(Region region) throws DebugException
  {
    // Forces the next lookup to re-merge the regions.
    this.visibleProperties = null;

    cleanupCacheState();
    fireEvent(region.properties);
  }

  /**
   * Notifies that the memory map has changed.
   */
  private void fireEvent(MemoryTableProperties properties) throws DebugException
  {
    // The event is suppressed only when the properties explicitly mark the region invisible.
    if (properties == null || !properties.hasInvisible() || !properties.getInvisible())
    {
      connection.getEventSource().sendEvent(new MemoryMapChangedEvent(connection));
    }
  }

  /**
   * Clears both caches, then marks or excludes each region's range, in insertion order, according
   * to its explicit cacheable flag; regions without the flag add nothing. Disabled regions are
   * included. Failures are logged, not thrown, so observers and callers continue.
   */
  private synchronized void cleanupCacheState()
  {
    try
    {
      this.cacheManager.clearState();
      this.handlerManager.deleteCacheRanges();

      for (Region r : memoryRegions)
      {
        if (r.properties.hasCacheable())
        {
          if (r.properties.getCacheable())
          {
            this.cacheManager.cacheRange(r.getRange());
          }
          else
          {
            this.cacheManager.dontCacheRange(r.getRange());
          }
        }
      }
    }
    catch (DebugException e)
    {
      log.error(e);
    }
  }

  private Region findRegion(int regionNumber) throws DebugException
  {
    // Returns the first match in insertion order; number 0 yields the earliest invisible region.
    for (Region r : memoryRegions)
    {
      if (r.getUserRegionNumber() == regionNumber)
      {
        return r;
      }
    }
    throw new DebugException(Messages.INVALID_MEMORY_REGION.format(regionNumber));
  }

  private void checkAccessWidth(Region region) throws DebugException
  {
    if (region.getProperties().hasAccessWidth())
    {
      long accessWidth = region.getProperties().getAccessWidth();
      if (!isValidAccessWidth(accessWidth))
      {
        throw new DebugException(Messages.INVALID_ACCESS_WIDTH.format(accessWidth));
      }

      // An 8-bit width needs no alignment check; wider widths require byte alignment of width/8.
      if (accessWidth > 8)
      {
        IAddressRange range = region.getRange();

        // For example, width 32 gives 4 bytes, and a start of 0x1002 leaves remainder 2, so the
        // region is rejected.
        if ((range.getStart().getAddress() % (accessWidth / 8)) != 0)
        {
          throw new DebugException(Messages.ADDRESS_NOT_ALIGNED_TO_ACCESS_WIDTH.format(range.getStart(), accessWidth));
        }

        // The length is inclusive: 0x1000 to 0x1005 is 6 bytes, and 6 % 4 = 2, so a 32-bit width
        // rejects it.
        if (((range.getEnd().offsetFrom(range.getStart()) + 1) % (accessWidth / 8)) != 0)
        {
          long length = range.getEnd().offsetFrom(range.getStart()) + 1;
          throw new DebugException(Messages.END_ADDRESS_NOT_MULTIPLE_OF_ACCESS_WIDTH.format(HexNumberHelper.longToHexString(length), range.getStart(), accessWidth));
        }
      }
    }
  }
}
