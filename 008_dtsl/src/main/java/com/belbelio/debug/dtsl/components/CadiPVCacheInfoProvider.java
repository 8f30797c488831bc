/*
 * Reads cache contents from a device through selector and result registers: a line is picked by
 * writing its index to CACHE_SEL, then its tag, physical address, location and data are read back
 * from the CACHE_RET_* registers. Every 64-bit register is handled as two consecutive 32-bit
 * register IDs, id and id+1. On first use the cache geometry is built and kept: a count of data
 * registers, the set and way of every device line index, and a map from a natural way-major,
 * set-minor order to device indices. The line size, set count and way count come from that
 * geometry, and readLineAtIndex translates the caller's natural index before selecting the line.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.MiscUtils;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.rddi.cache.CacheLine;
import com.belbelio.rddi.cache.CacheProviderException;
import com.belbelio.rddi.cache.IPVCacheInfoProvider;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CadiPVCacheInfoProvider implements IPVCacheInfoProvider {
    private static final String CACHE_RET_PADDR = "CACHE_RET_PADDR";
    private static final String CACHE_RET_TAG = "CACHE_RET_TAG";

    private static final String CACHE_RET_INDEX = "CACHE_RET_INDEX";
    private static final String CACHE_SEL = "CACHE_SEL";
    private static final String CACHE_INFO = "CACHE_INFO";

    private IDevice cacheDevice;

    /**
     * A null device is rejected here, so the register helpers can use the field without checks.
     */
    public CadiPVCacheInfoProvider(final IDevice cacheDevice) {
        this.cacheDevice = Objects.requireNonNull(cacheDevice);
    }

    /**
     * All three size getters share the one lazily built geometry, so the first of them to run pays
     * for a full scan of the cache lines; a DTSLException is rethrown wrapped in a
     * CacheProviderException.
     */
    @Override
    public int getLineSize() throws CacheProviderException
    {
        try
        {
            return getGeometry().lineSize;
        }
        catch (DTSLException e)
        {
            throw new CacheProviderException(e);
        }
    }

    @Override
    public int getNumberOfSets() throws CacheProviderException
    {
        try
        {
            return getGeometry().numSets;
        }
        catch (DTSLException e)
        {
            throw new CacheProviderException(e);
        }
    }

    @Override
    public int getNumberOfWays() throws CacheProviderException
    {
        try
        {
            return getGeometry().numWays;
        }
        catch (DTSLException e)
        {
            throw new CacheProviderException(e);
        }
    }

    @Override
    public CacheLine readLineAtIndex(final int index) throws CacheProviderException
    {
        try
        {
            return internalReadLineAtIndex(index);
        }
        catch (DTSLException e)
        {
            throw new CacheProviderException(e);
        }
    }

    /**
     * Selects the line, then reads the tag, the physical address and every data register in a
     * single list read, so all values come from the same selection.
     */
    private CacheLine internalReadLineAtIndex(final int index) throws DTSLException
    {
        final int cadiIndex = getGeometry().naturalIndexToCadiIndex.get(index);
        writeReg64(CACHE_SEL, cadiIndex);
        final List<String> wanted = new ArrayList<>();
        Collections.addAll(wanted, CACHE_RET_TAG, CACHE_RET_PADDR);
        for (int i = 0; i < getGeometry().numCacheRetDataRegs; ++i)
        {
            wanted.add("CACHE_RET_DATA_" + i);
        }
        final MultiRegReadResultStr result = multiRegReadStr(wanted);
        final long tag = result.get(CACHE_RET_TAG);
        // The low 8 bits of the tag give the line size in bytes; a 64-byte line fills 8 longs
        // taken from CACHE_RET_DATA_0 to CACHE_RET_DATA_7.
        final int lineSize = (int) MiscUtils.extractBits(tag, 0, 8);
        final long pa = result.get(CACHE_RET_PADDR);
        final LongBuffer buf = LongBuffer.allocate(lineSize / 8); // bytes to 64 bit longs.
        for (int i = 0; i < buf.capacity(); ++i)
        {
            buf.put(result.get("CACHE_RET_DATA_" + i));
        }
        return new CacheLine(tag, pa, buf.array());
    }

    /**
     * Built once by getGeometry and reused by every later call.
     */
    private Geometry _geometry;

    private Geometry getGeometry() throws DTSLException
    {
        // If any step throws, the field stays null and the next call starts the scan again.
        if (_geometry == null)
        {
            final int numCacheDataRegs = doCountCacheRetDataRegs();
            final CacheLineLocation[] lineLocationsInNaturalOrder = readAllLineLocationsInNaturalOrder();
            if (lineLocationsInNaturalOrder.length == 0)
            {
                // No lines at all, create an empty geometry.
                _geometry = new Geometry(numCacheDataRegs, Collections.emptyMap(),
                        0, 0, 0);
            }
            else {
                // In natural order the last location has the highest way and, within it, the
                // highest set; for 4 sets and 2 ways it is set 3, way 1, giving 4 sets and 2 ways.
                // The line size is read from the tag of device index 0.
                _geometry = new Geometry(numCacheDataRegs, createNaturalIndexToCadiIndexMap(lineLocationsInNaturalOrder),
                        1 + last(lineLocationsInNaturalOrder).set, 1 + last(lineLocationsInNaturalOrder).way,
                        this.readLineSizeAtIndex(0));
            }
        }
        return _geometry;
    }

    /**
     * Probes the names CACHE_RET_DATA_0, _1 and so on until a lookup throws; if indices 0 to 3
     * exist, the result is 4.
     */
    private int doCountCacheRetDataRegs() {
        int i = 0;
        for(;;) {
            try {
                cacheDevice.getRegisterID("CACHE_RET_DATA_" + i);
                ++i;
            }
            catch(DTSLException e) {
                return i;
            }
        }
    }

    /**
     * Returns a map from each requested register ID to the word read for it.
     */
    private Map<Integer, Integer> multiRegRead(final int[] ids) throws DTSLException {
        final int[] out = new int[ids.length];
        cacheDevice.regReadList(ids, out);
        return MiscUtils.zipmap(ids, out);
    }

    private interface MultiRegReadResultStr {
        long get(final String r) throws DTSLException;
    }

    /**
     * Both halves of each named register are requested; the returned lookup resolves the name
     * again and combines the words for id and id+1 through mkLong.
     */
    private MultiRegReadResultStr multiRegReadStr(final Iterable<String> rs) throws DTSLException {
        final List<Integer> ids = new ArrayList<>();
        for(String r: rs) {
            final int id = cacheDevice.getRegisterID(r);
            ids.add(id);
            ids.add(id + 1);
        }
        final Map<Integer, Integer> mrr = multiRegRead(MiscUtils.toIntArray(ids));
        return new MultiRegReadResultStr() {
            @Override public long get(final String r) throws DTSLException {
                final int id = cacheDevice.getRegisterID(r);
                return MiscUtils.mkLong(mrr.get(id), mrr.get(id+1));
            }
        };
    }

    private long readReg64(String name) throws DTSLException {
        final int[] out = new int[2];
        final int id = cacheDevice.getRegisterID(name);
        cacheDevice.regReadList(new int[]{id, id+1}, out);
        return MiscUtils.mkLong(out[0], out[1]);
    }

    /**
     * splitLong turns the value into the two words written to id and id+1.
     */
    private void writeReg64(String name, long value) throws DTSLException {
        final int id = cacheDevice.getRegisterID(name);
        cacheDevice.regWriteList(new int[]{id, id+1}, MiscUtils.splitLong(value));
    }

    private int readLineSizeAtIndex(int cadiIndex) throws DTSLException {
        writeReg64(CACHE_SEL, cadiIndex);
        final long tag = readReg64(CACHE_RET_TAG);
        return (int) MiscUtils.extractBits(tag, 0, 8);
    }

    private static class Geometry {
        public final int numCacheRetDataRegs;
        public final Map<Integer, Integer> naturalIndexToCadiIndex;
        public final int numSets;
        public final int numWays;
        public final int lineSize;

        public Geometry(final int numCacheRetDataRegs, final Map<Integer, Integer> naturalIndexToCadiIndex,
                        final int numSets, final int numWays, final int lineSize) {
            this.numCacheRetDataRegs = numCacheRetDataRegs;
            this.naturalIndexToCadiIndex = naturalIndexToCadiIndex;
            this.numSets = numSets;
            this.numWays = numWays;
            this.lineSize = lineSize;

        }
    }

    public static class CacheLineLocation {
        public final int cadiIndex;
        public final int set;
        public final int way;

        public CacheLineLocation(final int cadiIndex, final int set, final int way) {
            this.cadiIndex = cadiIndex;
            this.set = set;
            this.way = way;
        }
    }

    /**
     * Set is in the low 32 bits of CACHE_RET_INDEX and way in the high 32 bits.
     */
    private CacheLineLocation readLineLocationAtIndex(final int cadiIndex) throws DTSLException {
        writeReg64(CACHE_SEL, cadiIndex);
        final long retIndex = readReg64(CACHE_RET_INDEX);
        final int set = (int)MiscUtils.extractBits(retIndex, 0, 32);
        final int way = (int)MiscUtils.extractBits(retIndex, 32, 32);
        return new CacheLineLocation(cadiIndex, set, way);
    }

    /**
     * Takes the maximum index from the low 60 bits of CACHE_INFO when that register can be read.
     */
    private int readMaxIndex() throws DTSLException {
        try
        {
            final long info = readReg64(CACHE_INFO);
            return (int) MiscUtils.extractBits(info, 0, 60);
        }
        catch(DTSLException e)
        {
            /* Fallback for cache providers that do not implement "CacheInfo":
               query the CADI until an invalid line comes back,
               stepping through powers of 2. */
            for(int writePOf2 = 2; writePOf2 < 1024 * 1024 * 1024; writePOf2 *= 2) {
                // Probes indices 2, 4, 8 and so on; if index 8 is the first to report a line size
                // of 0, the maximum index is 7, so 8 lines are scanned.
                writeReg64(CACHE_SEL, writePOf2);
                final long retTag = readReg64(CACHE_RET_TAG);
                final long lineSize = retTag & 0xffL;
                if (lineSize == 0) {
                    return writePOf2 - 1;
                }
            }
            // If no probe below 2^30 reports a size of 0, the original CACHE_INFO failure is
            // rethrown.
            throw (e);
        }
    }

    private CacheLineLocation[] readAllLineLocations() throws DTSLException {
        final int numLines = 1 + readMaxIndex();
        final CacheLineLocation[] result = new CacheLineLocation[numLines];
        for(int i = 0; i < numLines; ++i) {
            result[i] = readLineLocationAtIndex(i);
        }
        return result;
    }

    /**
     * Arrays.sort on objects is stable, so sorting by set and then by way orders lines by way,
     * with set order kept inside each way; for example (set 1, way 0), (0, 1), (0, 0) becomes (0,
     * 0), (1, 0), (0, 1).
     */
    private CacheLineLocation[] readAllLineLocationsInNaturalOrder() throws DTSLException {
        final CacheLineLocation[] lines = readAllLineLocations();
        // Two stable sorts: ordered by way, and by set within each way.
        Arrays.sort(lines, new Comparator<CacheLineLocation>() {
            @Override
            public int compare(final CacheLineLocation lhs, final CacheLineLocation rhs) {
                return lhs.set - rhs.set;
            }
        });
        Arrays.sort(lines, new Comparator<CacheLineLocation>() {
            @Override
            public int compare(final CacheLineLocation lhs, final CacheLineLocation rhs) {
                return lhs.way - rhs.way;
            }
        });
        return lines;
    }

    /**
     * Maps each position in the sorted array to the device index of the line found there.
     */
    private static Map<Integer, Integer> createNaturalIndexToCadiIndexMap(final CacheLineLocation[] lineLocationsInNaturalOrder) {
        final Map<Integer, Integer> result = new HashMap<>();
        for(int i = 0; i < lineLocationsInNaturalOrder.length; ++i) {
            result.put(i, lineLocationsInNaturalOrder[i].cadiIndex);
        }
        return result;
    }

    /**
     * Expects a non-empty array; getGeometry calls it only after checking the length.
     */
    private static <T> T last(final T[] all) {
        return all[all.length - 1];
    }
}
