package com.belbelio.debug.os.semihosting.commands;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides the standard streams
 */
public interface IStreamsProxy {
    /**
     * @return the standard input stream
     */
    public InputStream getInputStream();

    /**
     * @return the standard output stream
     */
    public OutputStream getOuptutStream();

    /**
     * @return the standard error stream
     */
    public OutputStream getErrorStream();
}
