package com.belbelio.debug.logging;

import java.io.File;
import java.util.List;

/**
 * Context for the logging
 */
public interface ILogContext
{
    /**
     * One frame of the location stack. ConsoleFormatter lists frames from the last added to the
     * first, and it treats a null getLine() as a frame with no source text.
     */
    public interface IFileLocation
    {
        /**
         * Retrieves the file the script is executing.
         * 
         * @return file object
         */
        File getFile();
        
        /**
         * Gets the line number of the current position in the file.
         * 
         * @return the line number
         */
        int getLineNumber();
        
        /**
         * Gets the line which raised the exception.
         * 
         * @return the text of the line, <code>null</code> if it is unknown
         */
        String getLine();
    }
    
    /**
     * Retrieves the top location of the stack.
     * 
     * @return the top location
     */
    IFileLocation getTopLocation();

    /**
     * @return an unmodifiable list of IFileLocations
     */
    List<IFileLocation> getLocations();

    /**
     * Pushes a frame onto the stack with the current location.
     * 
     * @param file
     *            the file being executed
     *            
     * @param lineNumber 
     *            the line number
     * 
     * @param line
     *            current line
     */
    void addLocation(File file, int lineNumber, String line);

    /**
     * Removes the last frame from the stack
     */
    void removeLastLocation();
}
