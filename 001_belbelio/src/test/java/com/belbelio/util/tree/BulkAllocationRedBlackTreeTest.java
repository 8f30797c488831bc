package com.belbelio.util.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class BulkAllocationRedBlackTreeTest
{
    @Test
    public void holdsManyKeysInAnyOrderAndFindsThePreviousKey()
    {
        final BulkAllocationRedBlackTree<String> tree = new BulkAllocationRedBlackTree<String>();
        final List<Integer> keys = new ArrayList<Integer>();
        for (int key = 10; key <= 20000; key += 10)
        {
            keys.add(key);
        }
        Collections.shuffle(keys, new Random(3));
        for (final int key : keys)
        {
            tree.put(key, "v" + key);
        }
        tree.put(500, "replaced");
        for (final int key : keys)
        {
            assertEquals(key == 500 ? "replaced" : "v" + key, tree.get(key));
        }
        assertNull(tree.get(15));
        assertEquals(10, tree.getKey(tree.lookupPreviousNode(19)));
        assertEquals(20, tree.getKey(tree.lookupPreviousNode(20)));
        assertEquals("v20000", tree.getValue(tree.lookupPreviousNode(Integer.MAX_VALUE)));
        assertEquals(-1, tree.lookupPreviousNode(9));
    }
}
