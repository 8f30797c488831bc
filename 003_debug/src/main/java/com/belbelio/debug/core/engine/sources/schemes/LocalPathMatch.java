/*
 * Matches the requested path against each candidate's local path rather than its full path, and
 * adds exact matches to the result set under the caller's case rule.
 */
package com.belbelio.debug.core.engine.sources.schemes;

import com.belbelio.debug.core.engine.sources.IFileMatchScheme;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;

import java.util.Collection;
import java.util.SortedSet;

/**
 * Simple string find against the local source file paths.
 */
public class LocalPathMatch implements IFileMatchScheme
{
    
    @Override
    public void fileMatches(Collection<ISourceFileName> fileNames, IPathString fileName,
                            SortedSet<ISourceFileName> result, boolean caseInsensitive)
    {

        for (ISourceFileName fn : fileNames) {
            // Entries with no local path are skipped, which keeps the equals call off a null
            // receiver.
            if (fn.getLocalPathName() != null) {
                IPathString nfn = fn.getLocalPathName();
                
                if (nfn.equals(fileName, caseInsensitive)) {
                    result.add(fn);
                }
            }
        }
    }

}
