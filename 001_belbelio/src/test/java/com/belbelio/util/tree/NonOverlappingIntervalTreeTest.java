/*
 * Builds a NonOverlappingIntervalTree from three long intervals, with overlap checking on, using a
 * small closed Range type. The tests cover point lookups at the bounds, range lookups and value
 * order, refusal of an overlapping interval, and reuse of a removed interval's space. Each test
 * starts from a fresh tree, so the tests do not depend on one another.
 */
package com.belbelio.util.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NonOverlappingIntervalTreeTest
{
    /** A closed interval of longs; a null end stands for the start alone. */
    private static final class Range implements IInterval<Long>
    {
        private final Long start;

        private final Long end;

        Range(final long start, final Long end)
        {
            this.start = start;
            this.end = end;
        }

        @Override
        public Long getStart()
        {
            return start;
        }

        @Override
        public Long getEnd()
        {
            return end;
        }

        @Override
        public boolean contains(final Long point)
        {
            // A null end closes the interval at its start, so Range(0x400, null) contains only
            // 0x400.
            return start <= point && point <= (end == null ? start : end);
        }

        @Override
        public boolean overlaps(final IInterval<Long> other)
        {
            return contains(other.getStart()) || other.contains(start);
        }

        @Override
        public int compareTo(final IInterval<Long> other)
        {
            // Ranges are ordered by start alone.
            return start.compareTo(other.getStart());
        }
    }

    private static List<String> values(final List<NonOverlappingIntervalTree.Entry<Long, String>> entries)
    {
        final List<String> result = new ArrayList<String>();
        for (final NonOverlappingIntervalTree.Entry<Long, String> entry : entries)
        {
            result.add(entry.getValue());
        }
        return result;
    }

    private static NonOverlappingIntervalTree<Long, String> tree() throws OverlappingIntervalException
    {
        final NonOverlappingIntervalTree<Long, String> tree = new NonOverlappingIntervalTree<Long, String>();
        // Checking is switched on before the first add, so every later add is checked against the
        // intervals already present.
        tree.checkForOverlapsOnInsertion(true);
        // The intervals are added out of order, yet values() later returns them sorted by start.
        tree.add(new Range(0x200, 0x2FFL), "b");
        tree.add(new Range(0x100, 0x1FFL), "a");
        tree.add(new Range(0x400, null), "c");
        return tree;
    }

    @Test
    public void pointLookupsHonourClosedBounds() throws Exception
    {
        final NonOverlappingIntervalTree<Long, String> tree = tree();
        // 0xFF lies just below a, 0x300 falls in the gap after b, and 0x401 lies just past the
        // single-point c, so these three lookups find nothing.
        assertNull(tree.find(0xFFL));
        assertEquals("a", tree.find(0x100L).getValue());
        assertEquals("a", tree.find(0x1FFL).getValue());
        assertEquals("b", tree.find(0x200L).getValue());
        assertNull(tree.find(0x300L));
        assertEquals("c", tree.find(0x400L).getValue());
        assertNull(tree.find(0x401L));
    }

    @Test
    public void rangeLookupReturnsOverlappingEntriesInOrder() throws Exception
    {
        final NonOverlappingIntervalTree<Long, String> tree = tree();
        // The range's end 0x200 is b's start, and with closed bounds that single shared point is
        // enough to include b.
        assertEquals(List.of("a", "b"), values(tree.find(new Range(0x180, 0x200L))));
        // The single point 0x2FF is b's closed end.
        assertEquals(List.of("b"), values(tree.find(new Range(0x2FF, null))));
        // The range covers exactly the gap between b and c.
        assertEquals(List.of(), values(tree.find(new Range(0x300, 0x3FFL))));
        assertEquals(List.of("a", "b", "c"), tree.values());
    }

    @Test
    public void overlapsAreRefusedAndRemovalFreesTheRange() throws Exception
    {
        final NonOverlappingIntervalTree<Long, String> tree = tree();
        try
        {
            // 0x2FF is both the end of b and the start of the new interval, which counts as an
            // overlap.
            tree.add(new Range(0x2FF, 0x350L), "touching");
            fail("an interval sharing the point 0x2FF was accepted");
        }
        catch (OverlappingIntervalException expected)
        {
            // the end of "b" is inside the new interval
        }
        // Starting one past b's end does not overlap, so this add succeeds.
        tree.add(new Range(0x300, 0x3FFL), "adjacent");
        // The removal passes a new Range with b's bounds, not the object that was added.
        tree.remove(new Range(0x200, 0x2FFL));
        // The replacement fits only because b is gone; it ends at 0x2FF, just before adjacent
        // starts.
        tree.add(new Range(0x250, 0x2FFL), "replacement");
        // Values come back in start order, whatever the order of adds and removals.
        assertEquals(List.of("a", "replacement", "adjacent", "c"), tree.values());
    }
}
