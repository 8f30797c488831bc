package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.FileMode;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingFile;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * The ISemihostingFileManager is responsible for tracking the open/close state of semihosting
 * files.
 */
public interface ISemihostingFileManager {
    /**
     * This is the file handle for the standard output stream in semihosting.
     */
    long STDOUT_FILEHANDLE = 1;

    /**
     * This is the file handle for the standard input stream in semihosting.
     */
    long STDIN_FILEHANDLE = 2;

    /**
     * This is the file handle used for the standard error stream in semihosting.
     */
    long STDERR_FILEHANDLE = 3;

    /**
     * Determine whether the supplied file is a TTY or not.
     *
     * @param file the file to check.
     * @return true if file is a TTY, false otherwise.
     */
    boolean isTTY(ISemihostingFile file);

    /**
     * Open the specified filename.
     *
     * @param execContext execution context
     * @param fileName the filename to open
     * @param mode the mode to use.
     * @return the created ISemihostingFile object
     * @throws DebugException
     * @throws IOException
     */
    ISemihostingFile openFile(IExecutionContext execContext, String fileName, FileMode mode)
            throws DebugException, IOException;

    /**
     * Close the specified file.
     *
     * @param file the filename to close
     * @throws IOException
     */
    void closeFile(ISemihostingFile file) throws IOException;

    /**
     * Get the ISemihostingFile object associated with the specified handle.
     *
     * @param fileHandle the file handle
     * @return the ISemihostingFile object
     * @throws IOException
     */
    ISemihostingFile getFile(long fileHandle) throws IOException;

    /**
     * Return the next character from stdin.
     *
     * @return the character value, or -1 for EOF
     * @throws IOException
     */
    int readFromInputStream() throws IOException;

    /**
     * Write the supplied data to stdout.
     */
    void writeToOutputStream(String data);

    /**
     * Return the standard input stream.
     */
    InputStream getInputStream();

    /**
     * Return the standard output stream.
     */
    PrintStream getOutputStream();

    /**
     * Return the standard error stream.
     */
    PrintStream getErrorStream();

    /**
     * Close any open files and tear down the file manager.
     */
    void shutdown();
}
