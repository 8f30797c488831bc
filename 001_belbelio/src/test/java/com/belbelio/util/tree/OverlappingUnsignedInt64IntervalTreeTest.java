/*
 * Checks the overlapping interval trees against nested, touching and unsigned 64-bit intervals,
 * and against a brute-force search after removals. Each test builds its own tree through
 * IOverlappingPrimitiveIntervalTree and adds intervals with both ends inclusive. It then compares
 * the results of find, findNearestLeft or findWithRange with sets of the stored values.
 */
package com.belbelio.util.tree;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class OverlappingUnsignedInt64IntervalTreeTest
{
    @Test
    public void nestedIntervalsAreFoundAtTheirBounds()
    {
        final IOverlappingPrimitiveIntervalTree<String> tree = new OverlappingUnsignedInt32IntervalTree<String>();
        tree.add(0x8000, 0x8FFF, "unit");
        tree.add(0x8100, 0x81FF, "main");
        tree.add(0x8200, 0x8200, "label");
        // 0x81FF is the last address of main and 0x8200 is both ends of label, so an end counts as
        // inside; 0x9000 lies one past the end of unit at 0x8FFF.
        assertEquals(Set.of("unit", "main"), tree.find(0x81FF));
        assertEquals(Set.of("unit", "label"), tree.find(0x8200));
        assertEquals(Set.of(), tree.find(0x9000));
        // 0x8150 lies in both unit and main; the test expects main, starting at 0x8100, as the
        // second entry in iteration order.
        assertEquals(0x8100, new ArrayList<Entry<String>>(tree.findWithRange(0x8150)).get(1).start);
    }

    @Test
    public void nearestLeftIsTheClosestStartEvenIfItEndsBefore()
    {
        final IOverlappingPrimitiveIntervalTree<String> tree = new OverlappingUnsignedInt64IntervalTree<String>();
        tree.add(0x100, 0x1FF, "f");
        tree.add(0x180, 0x18F, "g");
        tree.add(0x180, 0x183, "h");
        // 0x180 is the closest start at or below 0x1A0, so g and h are both returned although they
        // end at 0x18F and 0x183; 0x17F falls back to f at 0x100.
        assertEquals(Set.of("g", "h"), tree.findNearestLeft(0x1A0));
        assertEquals(Set.of("f"), tree.findNearestLeft(0x17F));
        assertEquals(Set.of(), tree.findNearestLeft(0xFF));
    }

    @Test
    public void addressesAboveTwoToThe63AreUnsigned()
    {
        final IOverlappingPrimitiveIntervalTree<String> tree = new OverlappingUnsignedInt64IntervalTree<String>();
        tree.add(0x10, 0x1F, "low");
        tree.add(0xFFFFFFFF00000000L, 0xFFFFFFFFFFFFFFFFL, "top");
        assertEquals(Set.of("top"), tree.find(0xFFFFFFFFFFFFFFF0L));
        // -1L is the largest unsigned value, so its nearest start is 0xFFFFFFFF00000000; a signed
        // comparison would put -1 below 0x10 and find nothing.
        assertEquals(Set.of("top"), tree.findNearestLeft(-1L));
        assertEquals(Set.of(), tree.find(0x20));
    }

    @Test
    public void removeTakesOutOneEntryAndMatchesABruteForceSearch()
    {
        // A fixed seed keeps the random intervals the same on each run.
        final Random random = new Random(7);
        final IOverlappingPrimitiveIntervalTree<Integer> tree = new OverlappingUnsignedInt64IntervalTree<Integer>();
        final List<long[]> intervals = new ArrayList<long[]>();
        for (int i = 0; i < 400; i++)
        {
            final long start = random.nextInt(10000);
            final long[] interval = { start, start + random.nextInt(300), i };
            intervals.add(interval);
            tree.add(interval[0], interval[1], i);
        }
        // the same value on the same interval again is held once, and goes with one remove
        tree.add(intervals.get(0)[0], intervals.get(0)[1], 0);
        // Indices 0, 3, ..., 399 make 134 removals, which gives the expected size of 400 - 134 =
        // 266.
        for (int i = 0; i < 400; i += 3)
        {
            tree.remove(intervals.get(i)[0], intervals.get(i)[1], i);
        }
        // The start lies after the end, and the size check expects this call to remove nothing.
        tree.remove(1, 0, 1);
        assertEquals(400 - 134, tree.size());
        // The largest end is 9999 + 299 = 10298, so points up to 10400 also cover addresses past
        // every interval.
        for (long point = 0; point < 10400; point += 37)
        {
            final Set<Integer> expected = new HashSet<Integer>();
            for (final long[] interval : intervals)
            {
                if (interval[2] % 3 != 0 && interval[0] <= point && point <= interval[1])
                {
                    expected.add((int) interval[2]);
                }
            }
            assertEquals("at " + point, expected, tree.find(point));
        }
    }
}
