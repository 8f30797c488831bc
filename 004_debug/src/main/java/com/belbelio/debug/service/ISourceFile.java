package com.belbelio.debug.service;

import java.io.File;

/**
 * Pairs the file name recorded in debug data with its host file.
 */
public interface ISourceFile {

    /**
     * @return debug file name.
     */
    String getDebugFile();

    /**
     * @return the file on the host.
     */
    File getHostFile();
}
