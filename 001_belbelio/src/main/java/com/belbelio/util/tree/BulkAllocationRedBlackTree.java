package com.belbelio.util.tree;

import java.util.Arrays;

/**
 * A map from int keys to values: a red-black tree whose nodes live in arrays that grow in bulk,
 * so millions of entries (one per DWARF offset, say) cost no object each. A node is named by its
 * index in the arrays; -1 names no node.
 *
 * @param <V> the type of the values
 */
public class BulkAllocationRedBlackTree<V>
{
    private static final int NONE = -1;

    private int[] keys = new int[64];

    private Object[] values = new Object[64];

    private int[] left = new int[64];

    private int[] right = new int[64];

    private int[] parent = new int[64];

    private boolean[] red = new boolean[64];

    private int count;

    private int root = NONE;

    /** @return the value stored under the key, or null */
    public V get(final int key)
    {
        final int node = findNode(key);
        return node == NONE ? null : getValue(node);
    }

    /** Stores the value under the key, replacing the value stored there before. */
    public void put(final int key, final V value)
    {
        int above = NONE;
        int node = root;
        while (node != NONE)
        {
            if (key == keys[node])
            {
                values[node] = value;
                return;
            }
            above = node;
            node = key < keys[node] ? left[node] : right[node];
        }
        final int added = allocateNewNode(key, value);
        parent[added] = above;
        if (above == NONE)
        {
            root = added;
        }
        else if (key < keys[above])
        {
            left[above] = added;
        }
        else
        {
            right[above] = added;
        }
        red[added] = true;
        fixAfterInsertion(added);
    }

    /** Removes the key and its value; a key that is not stored is ignored. Its node is not reused. */
    public void remove(final int key)
    {
        final int node = findNode(key);
        if (node == NONE)
        {
            return;
        }
        int moved = node;
        boolean movedWasRed = red[node];
        int child;
        int childParent;
        if (left[node] == NONE || right[node] == NONE)
        {
            child = left[node] == NONE ? right[node] : left[node];
            childParent = parent[node];
            replace(node, child);
        }
        else
        {
            moved = right[node];
            while (left[moved] != NONE)
            {
                moved = left[moved];
            }
            movedWasRed = red[moved];
            child = right[moved];
            childParent = moved;
            if (parent[moved] != node)
            {
                childParent = parent[moved];
                replace(moved, child);
                right[moved] = right[node];
                parent[right[moved]] = moved;
            }
            replace(node, moved);
            left[moved] = left[node];
            parent[left[moved]] = moved;
            red[moved] = red[node];
        }
        values[node] = null;
        if (!movedWasRed)
        {
            fixAfterRemoval(child, childParent);
        }
    }

    /** @return the node with the greatest key not above the given one, or -1 */
    public int lookupPreviousNode(final int key)
    {
        int result = NONE;
        int node = root;
        while (node != NONE)
        {
            if (keys[node] <= key)
            {
                result = node;
                node = right[node];
            }
            else
            {
                node = left[node];
            }
        }
        return result;
    }

    public int getKey(final int node)
    {
        return keys[node];
    }

    @SuppressWarnings("unchecked")
    public V getValue(final int node)
    {
        return (V) values[node];
    }

    /**
     * Allocates a node holding the key and value without linking it into the tree; such a node
     * can be read with {@link #getKey(int)} and {@link #getValue(int)} but is never found.
     *
     * @return the new node
     */
    public int allocateNewNode(final int key, final V value)
    {
        if (count == keys.length)
        {
            final int capacity = count * 2;
            keys = Arrays.copyOf(keys, capacity);
            values = Arrays.copyOf(values, capacity);
            left = Arrays.copyOf(left, capacity);
            right = Arrays.copyOf(right, capacity);
            parent = Arrays.copyOf(parent, capacity);
            red = Arrays.copyOf(red, capacity);
        }
        final int node = count++;
        keys[node] = key;
        values[node] = value;
        left[node] = NONE;
        right[node] = NONE;
        parent[node] = NONE;
        red[node] = false;
        return node;
    }

    private int findNode(final int key)
    {
        int node = root;
        while (node != NONE && keys[node] != key)
        {
            node = key < keys[node] ? left[node] : right[node];
        }
        return node;
    }

    private boolean isRed(final int node)
    {
        return node != NONE && red[node];
    }

    private void fixAfterInsertion(int node)
    {
        while (isRed(parent[node]))
        {
            final int up = parent[node];
            final int grand = parent[up];
            final boolean upIsLeft = up == left[grand];
            final int uncle = upIsLeft ? right[grand] : left[grand];
            if (isRed(uncle))
            {
                red[up] = false;
                red[uncle] = false;
                red[grand] = true;
                node = grand;
                continue;
            }
            if (node == (upIsLeft ? right[up] : left[up]))
            {
                node = up;
                rotate(node, upIsLeft);
            }
            red[parent[node]] = false;
            red[grand] = true;
            rotate(grand, !upIsLeft);
        }
        red[root] = false;
    }

    /** Puts the subtree "by" in the place of the node in the node's parent. */
    private void replace(final int node, final int by)
    {
        final int above = parent[node];
        if (above == NONE)
        {
            root = by;
        }
        else if (left[above] == node)
        {
            left[above] = by;
        }
        else
        {
            right[above] = by;
        }
        if (by != NONE)
        {
            parent[by] = above;
        }
    }

    /** Restores the colours after a black node was taken out above the node (-1 for none). */
    private void fixAfterRemoval(int node, int above)
    {
        while (node != root && !isRed(node))
        {
            final boolean isLeft = node == left[above];
            int sibling = isLeft ? right[above] : left[above];
            if (isRed(sibling))
            {
                red[sibling] = false;
                red[above] = true;
                rotate(above, isLeft);
                sibling = isLeft ? right[above] : left[above];
            }
            if (!isRed(left[sibling]) && !isRed(right[sibling]))
            {
                red[sibling] = true;
                node = above;
                above = parent[node];
                continue;
            }
            if (!isRed(isLeft ? right[sibling] : left[sibling]))
            {
                red[isLeft ? left[sibling] : right[sibling]] = false;
                red[sibling] = true;
                rotate(sibling, !isLeft);
                sibling = isLeft ? right[above] : left[above];
            }
            red[sibling] = red[above];
            red[above] = false;
            red[isLeft ? right[sibling] : left[sibling]] = false;
            rotate(above, isLeft);
            node = root;
        }
        if (node != NONE)
        {
            red[node] = false;
        }
    }

    /** Rotates the node down to the left (toLeft) or to the right, its child taking its place. */
    private void rotate(final int node, final boolean toLeft)
    {
        final int child = toLeft ? right[node] : left[node];
        final int inner = toLeft ? left[child] : right[child];
        if (toLeft)
        {
            right[node] = inner;
            left[child] = node;
        }
        else
        {
            left[node] = inner;
            right[child] = node;
        }
        if (inner != NONE)
        {
            parent[inner] = node;
        }
        final int above = parent[node];
        parent[child] = above;
        if (above == NONE)
        {
            root = child;
        }
        else if (left[above] == node)
        {
            left[above] = child;
        }
        else
        {
            right[above] = child;
        }
        parent[node] = child;
    }
}
