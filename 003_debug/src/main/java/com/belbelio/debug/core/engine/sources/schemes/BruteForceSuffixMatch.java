package com.belbelio.debug.core.engine.sources.schemes;

import com.belbelio.debug.core.engine.sources.IFileMatchScheme;
import com.belbelio.debug.core.engine.sources.SourceLocate;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

/**
 * Brute force search all source files for a suffix match of the requested name. The requested name is made
 * relative to each search location and then compared against component aware suffixes of the source file names.
 */
public class BruteForceSuffixMatch implements IFileMatchScheme
{
    private final SourceLocate locate;
    
    public BruteForceSuffixMatch(SourceLocate locate) 
    {
        this.locate = locate;        
    }
    
    /**
     * Search directories are tried before extra locations. A source found through several
     * locations appears once in result, since result is a set.
     */
    @Override
    public void fileMatches(Collection<ISourceFileName> debugFileNames, IPathString fileName,
                            SortedSet<ISourceFileName> result, boolean caseInsensitive)
    {      
        List<IPathStringContainer> dirs = locate.listSearchDirectories();
        for (IPathStringContainer searchDir : dirs) {
            match(searchDir.getPathString(), debugFileNames, fileName, result, caseInsensitive); 
        }
        
        for (IPathString dir : locate.getExtraLocations()) {
            match(dir, debugFileNames, fileName, result, caseInsensitive);
        }
    }
    
    private void match(IPathString searchDir, Collection<ISourceFileName> debugFileNames, IPathString fileName,
                        SortedSet<ISourceFileName> result, boolean caseInsensitive)
    {
        // Search locations may contain variables; they are expanded before any component
        // comparison, as PathSubstitutionStrategy does for its mappings.
        searchDir = locate.expandVariables(searchDir);

        if (!fileName.startsWithDirectory(searchDir, caseInsensitive)) {
            // We do not start with this directory, so can't possibly match
            return;
        }              

       // Get the components that make up the directory search location and the file name          
       int fileNameComponents = fileName.getComponentCount();
       int searchDirComponents = searchDir.getComponentCount();
       // A name with no components beyond the search directory leaves nothing to compare, so it
       // matches no source.
       if (fileNameComponents <= searchDirComponents) {
           return;
       }
       // Keep only the components after the search directory, e.g. /work/lib/a.c searched under
       // /work becomes lib/a.c.
       fileName = fileName.subPath(searchDirComponents, fileNameComponents);

       for (ISourceFileName fn : debugFileNames) {
          IPathString fullPath = fn.getFullPathName();
          int components = fullPath.getComponentCount();
          
          // Scan the source file name components and find a match.  
          for (int i = 0; i < components; i++) {
              // With i = 0 the whole path is compared; each step drops one more leading component,
              // down to the last component alone.
              IPathString candidate = fullPath.subPath(i, components);
              
              if (fileName.equals(candidate, caseInsensitive)) {
                  result.add(fn);
                  // The source is already in result, so stop at the first matching suffix.
                  break;
              }
          }
       }
    }

}
