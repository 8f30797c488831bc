package com.belbelio.debug.core.engine.sources;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Keeps a list of source location's and has method for managing them.
 */
class SourceLocationArrayList extends ArrayList<ISourceLocation>
{

    /**
     * Remove all source locations whose image equals the given symbol.
     */
    public void removeMatchingImage(ISymbol symbol)
    {
        // Looks a bit complicated but it is based on
        // a common idiom for removing
        // using 2 cursors. The r cursor is used to traverse over the locations
        // in the array, if they do not contain the same image then they are
        // shuffled up to the index pointed at by w. For example:
        //  r = w            v
        //result   [Foo, Moo, Foo, Boo, Bar] => [Foo, Moo, Boo, Bar]
        //                   ^
        int r;
        // Kept elements are shifted down to index w in their original order, and the leftover tail
        // is removed in one call.
        int w = 0;
        int size = size();

        for (r = 0; r < size; r++)
        {
            ISourceLocation original = get(r);
            if (!original.getImage().equals(symbol))
            {
                set(w, original);
                w++;
            }
        }

        if (w < size)
        {
            removeRange(w, size);
        }
    }

    /**
     * Merges duplicate source locations.
     * <p>
     * This method sorts locations according to the specified comparator and
     * removes duplicates.
     * <p>
     * A location is considered to be a duplicate if it is equal to the
     * preceding location and has the same address.
     */
    public void sortAndRemoveDuplicates(Comparator<? super ISourceLocation> comparator) throws AddressFormatException
    {
        // Only neighbours are compared, so the comparator must place duplicates next to each
        // other.
        Collections.sort(this, comparator);

        int r;
        int w = 0;
        int size = size();

        ISourceLocation original = null;

        for (r = 0; r < size; r++)
        {
            ISourceLocation newLocation = get(r);

            // On the first pass original is null. SourceLocation.equals returns false for null, so
            // getAddress is not called on it. The address is compared too because equals ignores
            // it.
            if (newLocation.equals(original) && newLocation.getAddress().equals(original.getAddress()))
            {
                // Skip duplicate entries in the list
            } else {
                set(w, newLocation);
                w++;
            }

            original = newLocation;
        }

        if (w < size)
        {
            removeRange(w, size);
        }
    }
}
