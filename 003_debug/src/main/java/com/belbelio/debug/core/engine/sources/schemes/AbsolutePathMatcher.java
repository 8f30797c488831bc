/*
 * Adds to the result set every candidate source file whose full path equals the requested path as
 * a whole, using the case rule the caller chose. No prefix or suffix matching is tried.
 */
package com.belbelio.debug.core.engine.sources.schemes;

import com.belbelio.debug.core.engine.sources.IFileMatchScheme;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;

import java.util.Collection;
import java.util.SortedSet;

/**
 * Perform a simple string match on an exact, absolute path.
 */
public class AbsolutePathMatcher implements IFileMatchScheme
{
    
    @Override
    public void fileMatches(Collection<ISourceFileName> collection, IPathString fileName,
                            SortedSet<ISourceFileName> result, boolean caseInsensitive)
    {
        // Each matching entry is added, so several candidates with equal paths can all be kept,
        // subject to the sorted set's own rule for duplicates.
        for (ISourceFileName fn : collection) {
            IPathString sourcePath = fn.getFullPathName();
            if (sourcePath.equals(fileName, caseInsensitive)) {
                result.add(fn);
            }
        }        
    }

}
