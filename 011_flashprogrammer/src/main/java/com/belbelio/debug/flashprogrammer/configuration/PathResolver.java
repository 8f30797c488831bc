package com.belbelio.debug.flashprogrammer.configuration;

import java.io.File;
import java.util.List;

/**
 * Resolves paths that start with a prefix against a list of search directories.
 * <p>
 * A path with the prefix names the first existing file of that relative path in the search
 * directories, in order. Any other path, or a prefixed one found nowhere, is taken as it is.
 */
public class PathResolver implements IPathResolver {

    private final String mPrefix;
    private final List<File> mSearchDirs;

    /**
     * @param prefix the prefix of paths relative to the search directories, e.g. {@code FDB://}
     * @param searchDirs the directories to search
     */
    public PathResolver(String prefix, List<File> searchDirs) {
        mPrefix = prefix;
        mSearchDirs = searchDirs;
    }

    @Override
    public File resolve(String path) {
        if (path.startsWith(mPrefix)) {
            String relativePath = path.substring(mPrefix.length());
            for (File dir : mSearchDirs) {
                File file = new File(dir, relativePath);
                if (file.exists()) {
                    return file;
                }
            }
        }
        return new File(path);
    }

    @Override
    public List<File> getSearchDirs() {
        return mSearchDirs;
    }
}
