/*
 * Routes each memory read or write on an address range to the ordered list of target accessors
 * that should serve it. Registrations are kept in a flat list. On demand they are compiled into
 * two non-overlapping interval trees, one for reads and one for writes. Where ranges overlap they
 * are split, so each interval lists every accessor covering it, with later registrations first.
 * For reads with caching enabled, cacheable regions are replaced by single cache accessors that
 * wrap the underlying ones and are flushed before the trees are discarded. Every method that reads
 * or mutates this state locks on the shared memory manager, and any registration change throws
 * away both trees and all caches.
 */
package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandler;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandlerManager;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.util.tree.IInterval;
import com.belbelio.util.tree.NonOverlappingIntervalTree;
import com.belbelio.util.tree.NonOverlappingIntervalTree.Entry;
import com.belbelio.util.tree.OverlappingIntervalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MemoryHandlerManager implements IMemoryHandlerManager
{
    /**
     * If the registry already holds the trust-read-only-sections setting, it is reused. Otherwise
     * a new one is created and attached to the root group, so that later managers on the same
     * connection find it instead of adding a duplicate.
     */
    public MemoryHandlerManager(IConnection connection, MemoryManager memoryManager, MemoryCacheabilityMap cacheManager) throws SettingsException
    {
        this.cacheManager = cacheManager;
        this.memoryManager = memoryManager;
        ISettingsRegistry registry = connection.getSettingsRegistry();
        if (registry.containsSetting(TrustReadOnlySectionsForOpcodesSetting.KEY))
        {
            this.useImagesSetting = registry.findSetting(TrustReadOnlySectionsForOpcodesSetting.KEY);
        }
        else
        {
            this.useImagesSetting = new TrustReadOnlySectionsForOpcodesSetting(this);
            registry.getRootGroup().addChildSetting(this.useImagesSetting);
        }
    }

    /**
     * Gets the cached tree for the operation, building it if needed. For reads with caching on, it
     * first converts every overlapping cacheable region into cache entries in place. It then
     * returns the handler values of all tree entries that overlap the requested range.
     */
    @Override
    public List<IMemoryHandler> getHandlers(IAddressRange range, MemoryOp op) throws DebugException
    {
        synchronized (memoryManager)
        {
            NonOverlappingIntervalTree<IAddress, MemoryHandler> allRanges = null;
            try
            {
                allRanges = computeRanges(op);

                // Cache entries are only added for reads and only while the memory manager reports
                // caching as enabled. Writes always go straight to the accessors.
                if (op.equals(MemoryOp.READ) && memoryManager.useCache())
                {
                    // look for regions that should be cached:
                    List<Entry<IAddress, Boolean>> cacheInfo = cacheManager.getOverlappingCacheableRegions(range);
                    for (Entry<IAddress,Boolean> entry:cacheInfo)
                    {
                        if (entry.getValue())
                        {
                            IInterval<IAddress> interval = entry.getInterval();
                            // The cast assumes the cacheability map stores its intervals as
                            // address ranges. Cache entries are inserted into the cached read tree
                            // itself, so they persist across calls until the trees are discarded.
                            addCachesForRange((IAddressRange) interval, allRanges);
                        }
                    }

                }
            }
            catch (OverlappingIntervalException e)
            {
                // The trees check for overlaps on insertion, so an overlap here means the
                // splitting logic broke its own invariant. It is reported as an unexpected debug
                // error.
                throw new DebugException(Messages.UNEXPECTED_ERROR.format(), e);
            }

            List<Entry<IAddress,MemoryHandler>> entries = allRanges.find(range);

            List<IMemoryHandler> result = new ArrayList<IMemoryHandler>();
            for (Entry<IAddress,MemoryHandler> entry:entries)
            {
                result.add(entry.getValue());
            }

            return result;
        }
    }

    /**
     * Ids come from a counter that only increments, so each registration gets a distinct id for
     * later removal. Both trees are dropped so the next lookup rebuilds them with the new
     * accessor.
     */
    @Override
    public int addHandler(IAddressRange range, ITargetMemoryAccess targetMemAccess, MemoryOp op)
    {
        int id = 0;
        synchronized (memoryManager)
        {
            id = nextId++;
            handlers.add(new AccessorRange(range, targetMemAccess, id, op));
            readRanges = null;
            writeRanges = null;
            // Cache entries wrap the old accessor lists. They are flushed and dropped here so no
            // cache keeps serving a layout that no longer exists.
            deleteCacheRanges();
        }

        return id;
    }

    @Override
    public int addHandler(IAddressRange range, ITargetMemoryAccess targetMemAccess, IImageSymbol imageSymbol, MemoryOp op)
    {
        int id = 0;

        synchronized (memoryManager)
        {
            id = nextId++;
            handlers.add(new AccessorRange(range, targetMemAccess, id, imageSymbol, op));
            readRanges = null;
            writeRanges = null;
            deleteCacheRanges();
        }

        return id;
    }

    /**
     * Removes every registration with the given id, then invalidates the trees and caches even if
     * nothing matched.
     */
    public void removeHandler(int id)
    {
        synchronized (memoryManager)
        {
            for (Iterator<AccessorRange> iter = handlers.iterator(); iter.hasNext();)
            {
                AccessorRange entry = iter.next();
                if (entry.id == id)
                {
                    iter.remove();
                }
            }
            readRanges = null;
            writeRanges = null;
            deleteCacheRanges();
        }
    }

    @Override
    public void removeHandler(IImageSymbol imageSymbol)
    {
        synchronized (memoryManager)
        {
            for (Iterator<AccessorRange> iter = handlers.iterator(); iter.hasNext();)
            {
                AccessorRange entry = iter.next();
                // Matching is by reference identity, not equals, so only registrations made with
                // this exact symbol object are removed.
                if (entry.imageSymbol == imageSymbol)
                {
                    iter.remove();
                }
            }
            readRanges = null;
            writeRanges = null;
            deleteCacheRanges();
        }
    }

    @Override
    public void clearHandlers()
    {
        synchronized (memoryManager)
        {
            readRanges = null;
            writeRanges = null;
            handlers.clear();
            deleteCacheRanges();
        }
    }

    /**
     * Flushes caches before clearing the list so pending cached data is written out or discarded
     * by each cache before the reference is lost. Also nulls both trees, because they may hold
     * cache entries pointing at those caches.
     */
    @Override
    public void deleteCacheRanges()
    {
        synchronized (memoryManager)
        {
            readRanges = null;
            writeRanges = null;
            flushAllCachedRegions();
            caches.clear();
        }
    }

    /**
     * The return value is the number of cache accessors flushed, not a count of bytes or regions
     * changed.
     */
    @Override
    public int flushAllCachedRegions()
    {
        synchronized (memoryManager)
        {
            for (MemoryCacheAccess cache:caches)
            {
                cache.flush();
            }

            return caches.size();
        }
    }

    /**
     * A null tree means stale. A non-null tree for the requested operation is returned as is,
     * including any cache entries already added to it.
     */
    private NonOverlappingIntervalTree<IAddress, MemoryHandler> computeRanges(MemoryOp op) throws DebugException, OverlappingIntervalException
    {
        switch (op)
        {
            case READ:
                if (readRanges != null)
                {
                    return readRanges;
                }
                break;
            case WRITE:
                if (writeRanges != null)
                {
                    return writeRanges;
                }
                break;
            default:
                // should never happen
                break;
        }

        // Both trees are rebuilt together, even when only one was stale, so reads and writes
        // always reflect the same registration list.
        readRanges = new NonOverlappingIntervalTree<IAddress, MemoryHandler>();
        readRanges.checkForOverlapsOnInsertion(true);
        writeRanges = new NonOverlappingIntervalTree<IAddress, MemoryHandler>();
        writeRanges.checkForOverlapsOnInsertion(true);

        for (AccessorRange accessor : handlers)
        {
            // While the setting is off, accessors tied to an image symbol are left out entirely,
            // and only plain registrations serve memory.
            if (!useImagesSetting.getValue() && accessor.imageSymbol != null)
            {
                continue;
            }
            // Operations other than read or write are not placed in either tree.
            switch (accessor.op)
            {
                case READ:
                    addRange(accessor, readRanges);
                    break;
                case WRITE:
                    addRange(accessor, writeRanges);
                    break;
            }
        }

        switch (op)
        {
            case READ:
                return readRanges;
            case WRITE:
                return writeRanges;
            default:
                throw new IllegalArgumentException("This can't happen");
        }
    }

    /**
     * Merges one registration into the tree. Existing intervals are split at the new range's
     * edges, and the new accessor is prepended where they overlap. Example: the empty tree becomes
     * [0, max] with no accessors. Adding A on 0x100–0x1FF gives [0,0xFF]{}, [0x100,0x1FF]{A},
     * [0x200,max]{}. Adding B on 0x180–0x27F then gives [0x100,0x17F]{A}, [0x180,0x1FF]{B,A},
     * [0x200,0x27F]{B}, [0x280,max]{}.
     */
    private void addRange(AccessorRange accessor, NonOverlappingIntervalTree<IAddress, MemoryHandler> allRanges) throws DebugException, OverlappingIntervalException
    {
        IAddressRange range = accessor.getRange();
        List<Entry<IAddress,MemoryHandler>> existing = allRanges.find(accessor.range);

        if (existing.isEmpty())
        {
            // With no overlap, the whole address space of the range's start is inserted as one
            // empty interval and then split like any other. This way each gap ends up covered by
            // an entry with an empty accessor list.
            existing = initEntry(range.getStart().getAddressSpace(), allRanges);
        }

        IAddress rangeStart = range.getStart();
        IAddress rangeEnd = range.getEnd();
        for (int i = 0; i < existing.size(); i++)
        {
            Entry<IAddress,MemoryHandler> entry = existing.get(i);
            IInterval<IAddress> entryRange = entry.getInterval();
            List<ITargetMemoryAccess> existingEntryAccessors = entry.getValue().getMemoryAccessors();

            // If the existing range lies entirely within the new range, simply add the new accessor to the handler list
            // for that range:
            if (contains(range, entryRange))
            {
                // The interval fits fully inside the new range, so it needs no split. Its accessor
                // list is modified in place and the new accessor goes first.
                existingEntryAccessors.add(0, accessor.accessor);
                continue;
            }

            // The interval is removed before its pieces are inserted; otherwise the overlap check
            // on insertion would reject them.
            allRanges.remove(entryRange);

            IAddress entryStart = entryRange.getStart();
            IAddress entryEnd = entryRange.getEnd();

            IAddress innerStart = entryStart;
            IAddress innerEnd = entryEnd;

            // An existing range overlaps the new range and extends below it.
            //   It may or may not extend above the new range.
            // Add a non-cache range with the old (unmodified) accessors for that part that extends
            //   below the new range.
            if (entryStart.compareTo(rangeStart) < 0)
            {
                // Range ends are inclusive, so the lower leftover stops one address before the new
                // range starts.
                IAddressRange previousOverlap = AddressRangeFactory.getAddressRange(entryRange.getStart(), rangeStart.addOffset(-1));
                allRanges.add(previousOverlap, new MemoryHandler(previousOverlap, new LinkedList<ITargetMemoryAccess>(existingEntryAccessors), false));
                innerStart = rangeStart;
            }

            // An existing range overlaps the new range and extends above it.
            //  It may or may not extend below the new range.
            // Add a non-cache range with the old (unmodified) accessors for that part that extends
            //  above the new range.
            if (entryEnd.compareTo(rangeEnd) > 0)
            {
                IAddressRange nextOverlap = AddressRangeFactory.getAddressRange(rangeEnd.addOffset(1), entryRange.getEnd());
                allRanges.add(nextOverlap, new MemoryHandler(nextOverlap, new LinkedList<ITargetMemoryAccess>(existingEntryAccessors), false));
                innerEnd = rangeEnd;
            }

            // A new accessor range consisting of the intersection of the new range and the existing
            //  range. This is combined with all the pointers to pre-existing accessors, with the
            //  new accessor inserted ahead of those, so that it will have priority.
            IAddressRange innerRange = AddressRangeFactory.getAddressRange(innerStart, innerEnd);
            // Each piece gets its own copy of the old list so later prepends to one piece do not
            // leak into its neighbours.
            List<ITargetMemoryAccess> newAccessors = new LinkedList<ITargetMemoryAccess>(existingEntryAccessors);
            newAccessors.add(0, accessor.accessor);
            allRanges.add(innerRange, new MemoryHandler(innerRange, newAccessors, false));
        }
    }

    /**
     * True when the entry lies within the range. Equal boundaries count as contained, matching the
     * inclusive ends.
     */
    private boolean contains(IAddressRange range, IInterval<IAddress> entryRange)
    {
        if (range.getStart().compareTo(entryRange.getStart()) <= 0 && range.getEnd().compareTo(entryRange.getEnd()) >= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Replaces each non-cache interval overlapping the cacheable range with a cache interval over
     * the overlap. Any parts outside the range stay non-cache.
     */
    private void addCachesForRange(IAddressRange range, NonOverlappingIntervalTree<IAddress, MemoryHandler> allRanges) throws DebugException, OverlappingIntervalException
    {
        List<Entry<IAddress,MemoryHandler>> existing = allRanges.find(range);

        if (existing.isEmpty())
        {
            // An empty tree is seeded with the full address space, so a cacheable range with no
            // registrations still gets a cache entry over an empty accessor list.
            existing = initEntry(range.getStart().getAddressSpace(), allRanges);
        }

        IAddress rangeStart = range.getStart();
        IAddress rangeEnd = range.getEnd();
        for (int i = 0; i < existing.size(); i++)
        {
            Entry<IAddress,MemoryHandler> entry = existing.get(i);
            MemoryHandler entryVal = entry.getValue();
            // Intervals that are already caches are skipped. This keeps repeated lookups on the
            // same tree from wrapping a cache inside another cache.
            if (!entryVal.isCache())
            {
                IInterval<IAddress> entryRange = entry.getInterval();

                IAddress entryStart = entryRange.getStart();
                IAddress entryEnd = entryRange.getEnd();
                List<ITargetMemoryAccess> existingEntryAccessors = entryVal.getMemoryAccessors();
                IAddress cacheRangeStart = entryRange.getStart();
                IAddress cacheRangeEnd = entryRange.getEnd();

                allRanges.remove(entryRange);
                // When the interval lies fully inside the cacheable range, the whole interval
                // becomes the cache range and no leftovers are created.
                if (!contains(range, entryRange))
                {
                // An existing range overlaps the new range and extends below it.
                //   It may or may not extend above the new range.
                // Add a non-cache range with the old (unmodified) accessors for that part that extends
                //   below the new range.
                    if (entryStart.compareTo(rangeStart) < 0)
                    {
                        IAddressRange previousOverlap = AddressRangeFactory.getAddressRange(entryStart, rangeStart.addOffset(-1));
                        // Unlike in addRange, the leftover pieces reuse the original accessor list
                        // object rather than a copy.
                        allRanges.add(previousOverlap, new MemoryHandler(previousOverlap, existingEntryAccessors, false));
                        cacheRangeStart = rangeStart;
                    }

                    // An existing range overlaps the new range and extends above it.
                    //  It may or may not extend below the new range.
                    // Add a non-cache range with the old (unmodified) accessors for that part that extends
                    //  above the new range.
                    if (entryEnd.compareTo(rangeEnd) > 0)
                    {
                        IAddressRange previousOverlap = AddressRangeFactory.getAddressRange(rangeEnd.addOffset(1), entryEnd);
                        allRanges.add(previousOverlap, new MemoryHandler(previousOverlap, existingEntryAccessors, false));
                        cacheRangeEnd = rangeEnd;
                    }
                }

                // create a Cache entry from cacheRangeStart to cacheRangeEnd
                IAddressRange cacheRange = AddressRangeFactory.getAddressRange(cacheRangeStart, cacheRangeEnd);
                // The cache is given the interval's accessor list in priority order, and the new
                // handler exposes only the cache as its accessor.
                MemoryCacheAccess cache = new MemoryCacheAccess(cacheRange, memoryManager, entryVal.getMemoryAccessors());
                allRanges.add(cacheRange,  new MemoryHandler(cacheRange, Collections.<ITargetMemoryAccess>singletonList(cache), true));
                // Tracked so that flushes and deleteCacheRanges can reach every cache created
                // since the last invalidation.
                caches.add(cache);
            }
        }
    }

    /**
     * Creates one empty, non-cache interval spanning the whole address space from its zero to its
     * maximum address and inserts it into the tree. It returns that entry as a one-element list so
     * callers can split it like a found overlap.
     */
    private List<Entry<IAddress,MemoryHandler>> initEntry(IAddressSpace space, NonOverlappingIntervalTree<IAddress, MemoryHandler> allRanges) throws AddressFormatException, OverlappingIntervalException
    {
        IAddressRange spaceRange = AddressRangeFactory.getAddressRange(space.getZeroAddress(), space.getMaxAddress());
        MemoryHandler handler = new MemoryHandler(spaceRange, new LinkedList<ITargetMemoryAccess>(), false);
        allRanges.add(spaceRange, handler);
        Entry<IAddress, MemoryHandler> asEntry = new Entry<IAddress,MemoryHandler>(spaceRange, handler);
        return Collections.singletonList(asEntry);
    }


    /**
     * One registration as given by the caller: range, accessor, id, operation, and an image symbol
     * that is null for plain registrations. It is kept unchanged so the trees can be rebuilt from
     * scratch at any time.
     */
    private static class AccessorRange implements RangeGetter.RangeProvider
    {
        private final IAddressRange range;
        private final ITargetMemoryAccess accessor;
        private final int id;
        private final IImageSymbol imageSymbol;
        private final MemoryOp op;

        public AccessorRange(IAddressRange range, ITargetMemoryAccess accessor, int id, MemoryOp op)
        {
            this.range = range;
            this.accessor = accessor;
            this.id = id;
            this.imageSymbol = null;
            this.op = op;
        }

        public AccessorRange(IAddressRange range, ITargetMemoryAccess accessor, int id, IImageSymbol imageSymbol, MemoryOp op)
        {
            this.range = range;
            this.accessor = accessor;
            this.id = id;
            this.imageSymbol = imageSymbol;
            this.op = op;
        }

        @Override
        public IAddressRange getRange()
        {
            return range;
        }
    }

    /**
     * Registrations in insertion order. Rebuilding walks this order, so a later registration ends
     * up ahead of earlier ones on shared intervals.
     */
    private final List<AccessorRange> handlers = new ArrayList<AccessorRange>();
    private List<MemoryCacheAccess> caches = new ArrayList<MemoryCacheAccess>();
    /**
     * Null means the tree must be rebuilt on the next lookup. Every mutating method resets both
     * trees to null.
     */
    private NonOverlappingIntervalTree<IAddress, MemoryHandler> readRanges;
    private NonOverlappingIntervalTree<IAddress, MemoryHandler> writeRanges;
    private int nextId = 0;

    private final TrustReadOnlySectionsForOpcodesSetting useImagesSetting;
    private final MemoryCacheabilityMap cacheManager;
    /**
     * Used both as the lock for all state here and as the backing manager handed to each cache.
     */
    private MemoryManager memoryManager;

    /**
     * Counts cache accessors created since the last cache reset, not registered handlers.
     */
    public int getNumberOfEntries()
    {
        return caches.size();
    }
}
