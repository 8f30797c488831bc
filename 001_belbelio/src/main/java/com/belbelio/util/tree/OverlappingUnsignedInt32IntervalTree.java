package com.belbelio.util.tree;

/**
 * An {@link IOverlappingPrimitiveIntervalTree} for the points of a 32-bit address space (0 to
 * 0xFFFFFFFF). They are held as the 64-bit tree holds its points.
 *
 * @param <V> the type of the values
 */
public class OverlappingUnsignedInt32IntervalTree<V> extends OverlappingUnsignedInt64IntervalTree<V>
{
}
