package com.belbelio.util.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class CharTreeTest
{
    private static CharTree<String> commands(final boolean allowPartialMatches)
    {
        final CharTree<String> tree = new CharTree<String>(allowPartialMatches);
        for (final String name : new String[] { "step", "stepi", "steps", "start", "s" })
        {
            tree.addNode(name, name.toUpperCase());
        }
        return tree;
    }

    @Test
    public void exactNamesWinAndUniquePrefixesResolve() throws Exception
    {
        final CharTree<String> tree = commands(true);
        assertEquals("S", tree.lookup("s"));
        assertEquals("STEP", tree.lookup("step"));
        assertEquals("START", tree.lookup("sta"));
        assertNull(tree.lookup("stop"));
    }

    @Test
    public void sharedPrefixIsAmbiguous()
    {
        try
        {
            commands(true).lookup("st");
            fail("st matches several commands");
        }
        catch (CharTree.AmbiguousException e)
        {
            assertEquals(List.of("start", "step", "stepi", "steps"), e.getCompletions());
        }
    }

    @Test
    public void withoutPartialMatchesOnlyWholeNamesMatch() throws Exception
    {
        final CharTree<String> tree = commands(false);
        assertNull(tree.lookup("sta"));
        assertNull(tree.lookup("st"));
        assertEquals("STEPI", tree.lookup("stepi"));
    }
}
