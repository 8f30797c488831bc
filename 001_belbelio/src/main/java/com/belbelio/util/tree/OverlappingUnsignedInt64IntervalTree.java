/*
 * Stores values on closed unsigned 64-bit intervals in a treap. Nodes are ordered by start, then
 * end, then insertion sequence, and their random priorities form a heap, so the expected depth
 * stays logarithmic. Each node caches maxEnd, which insert, delete, merge and the rotations
 * refresh through update, and which lets stab skip subtrees. add calls holds first, so an equal
 * (start, end, value) triple is stored once and size counts distinct triples; delete lowers size
 * when it unlinks a node. findNearestLeft finds the greatest start not above the point, then
 * collectStart gathers every value with that start.
 */
package com.belbelio.util.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/**
 * An {@link IOverlappingPrimitiveIntervalTree} over unsigned 64-bit points (0xFFFFFFFFFFFFFFFF is
 * the highest). It is a treap ordered by start, then end, then order of insertion, in which each
 * node also knows the highest end below it, so a lookup visits only the subtrees that can hold
 * the point. Results come in order of start.
 *
 * @param <V> the type of the values
 */
public class OverlappingUnsignedInt64IntervalTree<V> implements IOverlappingPrimitiveIntervalTree<V>
{
    private static final class Node<V>
    {
        final Entry<V> entry;

        /**
         * Insertion counter that breaks ties: two entries with equal start and end still compare
         * strictly, so compare returns 0 only for a node against itself.
         */
        final long sequence;

        /**
         * Random heap key: after insert's rotations a parent's priority is at least its
         * children's, and merge keeps that order when a node is deleted.
         */
        final int priority;

        Node<V> left;

        Node<V> right;

        /**
         * Highest end in the subtree rooted here, compared unsigned; it is stale until update runs
         * after any change of children.
         */
        long maxEnd;

        Node(final Entry<V> entry, final long sequence, final int priority)
        {
            this.entry = entry;
            this.sequence = sequence;
            this.priority = priority;
            this.maxEnd = entry.end;
        }
    }

    private final Random random = new Random();

    private Node<V> root;

    private int size;

    private long sequence;

    @Override
    public void add(final long start, final long end, final V value)
    {
        // the same value on the same interval is held once, so that one remove takes it out
        if (!holds(root, start, end, value))
        {
            // The new node starts as a leaf with maxEnd equal to its end, then insert rotates it
            // upward while its priority beats its parent's.
            root = insert(root, new Node<V>(new Entry<V>(start, end, value), sequence++, random.nextInt()));
            size++;
        }
    }

    @Override
    public void remove(final long start, final long end, final V value)
    {
        root = delete(root, start, end, value);
    }

    @Override
    public Set<V> find(final long point)
    {
        final Set<V> result = new LinkedHashSet<V>();
        for (final Entry<V> entry : findWithRange(point))
        {
            result.add(entry.v);
        }
        return result;
    }

    @Override
    public Collection<Entry<V>> findWithRange(final long point)
    {
        final List<Entry<V>> result = new ArrayList<Entry<V>>();
        stab(root, point, result);
        return result;
    }

    @Override
    public Set<V> findNearestLeft(final long point)
    {
        final Set<V> result = new LinkedHashSet<V>();
        Node<V> nearest = null;
        for (Node<V> node = root; node != null;)
        {
            if (Long.compareUnsigned(node.entry.start, point) <= 0)
            {
                nearest = node;
                node = node.right;
            }
            else
            {
                node = node.left;
            }
        }
        if (nearest != null)
        {
            // Entries sharing the nearest start may lie on both sides of nodes with other starts,
            // so the collection restarts at the root instead of at nearest.
            collectStart(root, nearest.entry.start, result);
        }
        return result;
    }

    @Override
    public int size()
    {
        return size;
    }

    private int compare(final Node<V> a, final Node<V> b)
    {
        int result = Long.compareUnsigned(a.entry.start, b.entry.start);
        if (result == 0)
        {
            result = Long.compareUnsigned(a.entry.end, b.entry.end);
        }
        return result != 0 ? result : Long.compare(a.sequence, b.sequence);
    }

    private Node<V> insert(final Node<V> node, final Node<V> added)
    {
        if (node == null)
        {
            return added;
        }
        if (compare(added, node) < 0)
        {
            node.left = insert(node.left, added);
            // The rotation already calls update on both nodes it moves, so returning here skips
            // the update at the end.
            if (node.left.priority > node.priority)
            {
                return rotateRight(node);
            }
        }
        else
        {
            node.right = insert(node.right, added);
            if (node.right.priority > node.priority)
            {
                return rotateLeft(node);
            }
        }
        update(node);
        return node;
    }

    private boolean holds(final Node<V> node, final long start, final long end, final V value)
    {
        if (node == null)
        {
            return false;
        }
        int order = Long.compareUnsigned(start, node.entry.start);
        if (order == 0)
        {
            order = Long.compareUnsigned(end, node.entry.end);
        }
        // Equal start and end with a different value can sit in either subtree, because the
        // sequence tie-break and rotations spread such entries, so on order 0 both sides are
        // searched.
        if (order == 0 && Objects.equals(value, node.entry.v))
        {
            return true;
        }
        return (order <= 0 && holds(node.left, start, end, value))
                || (order >= 0 && holds(node.right, start, end, value));
    }

    private Node<V> delete(final Node<V> node, final long start, final long end, final V value)
    {
        if (node == null)
        {
            return null;
        }
        int order = Long.compareUnsigned(start, node.entry.start);
        if (order == 0)
        {
            order = Long.compareUnsigned(end, node.entry.end);
        }
        if (order == 0 && Objects.equals(value, node.entry.v))
        {
            size--;
            // Joining the two children by priority keeps both the search order and the heap order
            // without a rotation.
            return merge(node.left, node.right);
        }
        final int before = size;
        if (order <= 0)
        {
            node.left = delete(node.left, start, end, value);
        }
        // On a full key tie the right side is searched only if the left removed nothing, since
        // comparing size before and after shows that; so one call removes at most one entry.
        if (order > 0 || (order == 0 && before == size))
        {
            node.right = delete(node.right, start, end, value);
        }
        update(node);
        return node;
    }

    private Node<V> merge(final Node<V> left, final Node<V> right)
    {
        if (left == null || right == null)
        {
            return left != null ? left : right;
        }
        if (left.priority > right.priority)
        {
            left.right = merge(left.right, right);
            update(left);
            return left;
        }
        right.left = merge(left, right.left);
        update(right);
        return right;
    }

    private void stab(final Node<V> node, final long point, final List<Entry<V>> result)
    {
        // If no end in this subtree reaches the point, nothing below can hold it. For example,
        // with point 0x50 and maxEnd 0x40 the whole subtree is skipped.
        if (node == null || Long.compareUnsigned(node.maxEnd, point) < 0)
        {
            return;
        }
        stab(node.left, point, result);
        // When this start lies past the point, every start in the right subtree does too, so that
        // side is skipped. Left, node, right order yields results by ascending start.
        if (Long.compareUnsigned(node.entry.start, point) <= 0)
        {
            if (Long.compareUnsigned(point, node.entry.end) <= 0)
            {
                result.add(node.entry);
            }
            stab(node.right, point, result);
        }
    }

    private void collectStart(final Node<V> node, final long start, final Set<V> result)
    {
        if (node == null)
        {
            return;
        }
        final int order = Long.compareUnsigned(start, node.entry.start);
        if (order <= 0)
        {
            collectStart(node.left, start, result);
        }
        if (order == 0)
        {
            result.add(node.entry.v);
        }
        if (order >= 0)
        {
            collectStart(node.right, start, result);
        }
    }

    private Node<V> rotateRight(final Node<V> node)
    {
        final Node<V> top = node.left;
        node.left = top.right;
        top.right = node;
        // The old parent becomes the child, so it must be updated before top, whose maxEnd depends
        // on it.
        update(node);
        update(top);
        return top;
    }

    private Node<V> rotateLeft(final Node<V> node)
    {
        final Node<V> top = node.right;
        node.right = top.left;
        top.left = node;
        update(node);
        update(top);
        return top;
    }

    private void update(final Node<V> node)
    {
        long maxEnd = node.entry.end;
        // Unsigned comparison keeps 0xFFFFFFFFFFFFFFFF the highest end; a signed compare would
        // read it as -1 and prune subtrees that hold the point.
        if (node.left != null && Long.compareUnsigned(node.left.maxEnd, maxEnd) > 0)
        {
            maxEnd = node.left.maxEnd;
        }
        if (node.right != null && Long.compareUnsigned(node.right.maxEnd, maxEnd) > 0)
        {
            maxEnd = node.right.maxEnd;
        }
        node.maxEnd = maxEnd;
    }
}
