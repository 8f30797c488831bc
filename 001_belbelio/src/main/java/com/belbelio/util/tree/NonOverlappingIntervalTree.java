package com.belbelio.util.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Values held by intervals that do not overlap, looked up by point or by interval. Intervals are
 * closed: [0x100, 0x1FF] and [0x200, 0x2FF] do not overlap, [0x100, 0x200] and [0x200, 0x2FF]
 * do. Overlaps are refused only while {@link #checkForOverlapsOnInsertion(boolean)} is on;
 * otherwise the caller keeps the intervals apart, and an interval with the same start as one
 * already held replaces it.
 *
 * @param <K> the type of the points
 * @param <V> the type of the values
 */
public class NonOverlappingIntervalTree<K extends Comparable<? super K>, V>
{
    /**
     * An interval with its value.
     *
     * @param <K> the type of the points
     * @param <V> the type of the value
     */
    public static class Entry<K extends Comparable<? super K>, V>
    {
        private final IInterval<K> interval;

        private final V value;

        public Entry(final IInterval<K> interval, final V value)
        {
            this.interval = interval;
            this.value = value;
        }

        public IInterval<K> getInterval()
        {
            return interval;
        }

        public V getValue()
        {
            return value;
        }
    }

    private final TreeMap<K, Entry<K, V>> byStart = new TreeMap<K, Entry<K, V>>();

    private boolean checkOverlaps;

    /** Turns the refusal of overlapping intervals in {@link #add(IInterval, Object)} on or off. */
    public void checkForOverlapsOnInsertion(final boolean check)
    {
        this.checkOverlaps = check;
    }

    /**
     * @throws OverlappingIntervalException if overlap checks are on and the interval overlaps one
     *         already held
     */
    public void add(final IInterval<K> interval, final V value) throws OverlappingIntervalException
    {
        if (checkOverlaps)
        {
            final List<Entry<K, V>> overlapping = find(interval);
            if (!overlapping.isEmpty())
            {
                throw new OverlappingIntervalException(interval + " overlaps " + overlapping.get(0).getInterval());
            }
        }
        byStart.put(interval.getStart(), new Entry<K, V>(interval, value));
    }

    /** Removes the entry whose interval starts where the given one does. */
    public void remove(final IInterval<K> interval)
    {
        byStart.remove(interval.getStart());
    }

    /** @return the entry whose interval holds the point, or null */
    public Entry<K, V> find(final K point)
    {
        final Map.Entry<K, Entry<K, V>> floor = byStart.floorEntry(point);
        return (floor != null && end(floor.getValue()).compareTo(point) >= 0) ? floor.getValue() : null;
    }

    /** @return the entries whose intervals overlap the given one, in order of their starts */
    public List<Entry<K, V>> find(final IInterval<K> interval)
    {
        final K start = interval.getStart();
        final K end = interval.getEnd() == null ? start : interval.getEnd();
        final List<Entry<K, V>> result = new ArrayList<Entry<K, V>>();
        final Map.Entry<K, Entry<K, V>> below = byStart.lowerEntry(start);
        if (below != null && end(below.getValue()).compareTo(start) >= 0)
        {
            result.add(below.getValue());
        }
        if (start.compareTo(end) <= 0)
        {
            result.addAll(byStart.subMap(start, true, end, true).values());
        }
        return result;
    }

    /** @return every entry, in order of their starts */
    public List<Entry<K, V>> entries()
    {
        return new ArrayList<Entry<K, V>>(byStart.values());
    }

    /** @return every value, in order of their intervals' starts */
    public List<V> values()
    {
        final List<V> result = new ArrayList<V>(byStart.size());
        for (final Entry<K, V> entry : byStart.values())
        {
            result.add(entry.getValue());
        }
        return result;
    }

    private static <K extends Comparable<? super K>> K end(final Entry<K, ?> entry)
    {
        final K end = entry.getInterval().getEnd();
        return end == null ? entry.getInterval().getStart() : end;
    }
}
