package com.belbelio.debug.flashprogrammer.configuration;

import java.io.File;
import java.util.List;

/**
 * Resolves the file paths named by flash configurations and flash methods.
 */
public interface IPathResolver {

    /**
     * @param path the path, possibly starting with a search prefix such as {@code FDB://}
     * @return the file the path names; it need not exist
     */
    File resolve(String path);

    /**
     * @return the directories searched for prefixed paths and flash scripts
     */
    List<File> getSearchDirs();
}
