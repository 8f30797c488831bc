/*
 * Rewrites the requested path through each configured directory mapping and adds every candidate
 * whose full path then equals the rewritten path exactly. Mappings are tried in list order, and
 * the results from all of them build up in the one result set.
 */
package com.belbelio.debug.core.engine.sources.schemes;

import com.belbelio.debug.core.engine.sources.IFileMatchScheme;
import com.belbelio.debug.core.engine.sources.SourceLocate;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.util.Tuple;

import java.util.Collection;
import java.util.SortedSet;

/**
 * Use the configured path substitution mapping to see if a source file matches.
 */
public class PathSubstitutionStrategy implements IFileMatchScheme
{

    private final SourceLocate locate;

    public PathSubstitutionStrategy(SourceLocate locate)
    {
        this.locate = locate;
    }

    @Override
    public void fileMatches(Collection<ISourceFileName> fileNames, IPathString fileName,
                            SortedSet<ISourceFileName> result, boolean caseInsensitive)
    {
        // A DebugException from any mapping silently ends the whole loop, keeping whatever matches
        // were already added.
        try {
            // Substitute using path mapping and rerun as a unique match
            for (Tuple<IPathStringContainer, IPathStringContainer> subpath : locate.listDirectoryMapping()) {

                // NB: Note we expand variables here, just like with search path
                IPathString fromPath = locate.expandVariables(subpath.ta.getPathString());
                IPathString toPath = locate.expandVariables(subpath.tb.getPathString());

                IPathString substituted;
                // A path under the mapping's second directory is re-rooted onto the first
                // directory, dropping as many leading components as the second directory has.
                // Other paths are compared unchanged, so a mapping that does not apply still
                // allows an exact full-path match.
                if (fileName.startsWithDirectory(toPath, caseInsensitive)) {
                    substituted = fileName.getReRootedPathString(fromPath, toPath.getComponentCount());
                } else {
                    substituted = fileName;
                }
                
                for (ISourceFileName fn : fileNames) {
                    if (fn.getFullPathName().equals(substituted, caseInsensitive)) {
                        result.add(fn);
                    }
                }
            }
        } catch (DebugException e) {
            // Leave the file unknown
        }
    }

}
