package com.belbelio.debug.core.engine.sources.schemes;

import com.belbelio.debug.core.engine.sources.IFileMatchScheme;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.io.Paths;
import com.belbelio.util.Lists;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

/**
 * Compare the file name from the right to left so we find files with meaningful matches if the paths are elaborated.
 */
public class EndOfDebugInfo implements IFileMatchScheme
{

    @Override
    public void fileMatches(Collection<ISourceFileName> fileNames, IPathString fileName,
                            SortedSet<ISourceFileName> result, boolean caseInsensitive)
    {
        String os = fileName.toString();
        // Both names become segment lists that are compared from the last element backwards.
        List<String> suppliedSegments = Paths.pathToList(os);
        
        for (ISourceFileName fn : fileNames) {
            List<String> candidateSegments = Paths.pathToList(fn.getFullPathName().toString());
            
            boolean endsWith;
            if (caseInsensitive) {
                endsWith = listEndsWithCaseInsensitive(candidateSegments, suppliedSegments);
            } else {
                endsWith = Lists.listEndsWith(candidateSegments, suppliedSegments);
            }
            
            if (endsWith) {
                result.add(fn);
            }
        }
    }
    
    /**
     * True when the trailing elements of list equal candidateTail, ignoring case; a null element
     * matches only a null. Only the overlap is compared, so ["a.c"] matches the tail ["lib",
     * "a.c"], and an empty tail matches every list.
     */
    public boolean listEndsWithCaseInsensitive(final List<String> list, final List<String> candidateTail)
    {
        int listIndex = list.size();
        int tailIndex = candidateTail.size();
        
        while (listIndex>0 && tailIndex>0)
        {
            String listSegment = list.get(listIndex-1);
            String tailSegment = candidateTail.get(tailIndex-1);
            
            if (listSegment==null && tailSegment==null)
            {
                // Move-on onto the next
            }
            else if (listSegment==null || tailSegment==null)
            {
                // One is null, the other is not, so not equals
                return false;
            }
            else if (listSegment!=null && !listSegment.equalsIgnoreCase(tailSegment))
            {
                // they can't be equals 
                return false;
            }
            
            // Step both indexes back together so each pair compared sits at the same distance from
            // the end.
            listIndex--;
            tailIndex--;
        }
        
        // No mismatch in the overlapping segments, so matches
        return true;
    }

}
