/*
 * Keeps a stack of source positions (file, line number, optional line text) that ConsoleFormatter
 * uses to say where an error occurred. The constructor pushes the first entry and
 * removeLastLocation never removes it, so the list always holds at least one location and
 * getTopLocation can always read index 0. addLocation pushes further entries, and getLocations
 * returns a read-only view.
 */
package com.belbelio.debug.logging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Context for the logging
 */
public class Context implements ILogContext
{
    public static final class FileLocation implements IFileLocation
    {
        private final File file;
        private final int lineNumber;
        private final String line;
        
        /**
         * Rejects a null file and line numbers below 1; a null line is allowed and means the text
         * is unknown.
         */
        public FileLocation(File file, int lineNumber, String line)
        {
            if (file == null)
            {
                throw new NullPointerException("file can't be null");
            }
            
            if (lineNumber < 1)
            {
                throw new IllegalArgumentException("line number can't be < 1: " + lineNumber);
            }
            
            this.file = file;
            this.lineNumber = lineNumber;
            this.line = line;
        }

        public File getFile()
        {
            return file;
        }
        
        public int getLineNumber()
        {
            return lineNumber;
        }
        
        public String getLine()
        {
            return line;
        }
        
        @Override
        public int hashCode()
        {
            // Uses only the file and the line number, matching equals, which also ignores the line
            // text.
            return file.hashCode() ^ lineNumber ^ 0x11;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            boolean equals;
            
            if (this == obj)
            {
                equals = true;
            }
            else if (obj instanceof FileLocation)
            {
                FileLocation location = (FileLocation) obj;
                
                // Two locations with the same file and line number are equal even if their line
                // text differs.
                equals = file.equals(location.file) && lineNumber == location.lineNumber;
            }
            else
            {
                equals = false;
            }
            
            return equals;
        }
        
        @Override
        public String toString()
        {
            return file.getPath() + ":" + lineNumber;
        }
    }
    
    private final List<IFileLocation> locations = new ArrayList<IFileLocation>();
    
    public Context(File file, int lineNumber, String line)
    {
        addLocation(file, lineNumber, line);
    }
    
    public IFileLocation getTopLocation()
    {
        // Index 0 is the location given to the constructor; it is the oldest entry, not the most
        // recently pushed one.
        return locations.get(0);
    }
    
    public List<IFileLocation> getLocations()
    {
        return Collections.unmodifiableList(locations);
    }

    public void addLocation(File file, int lineNumber, String line)
    {
        if (file == null)
        {
            // A null file fails here with its own message, before FileLocation's own check runs.
            throw new NullPointerException("script file can't be null");
        }
        locations.add(new FileLocation(file, lineNumber, line));
    }

    public void removeLastLocation()
    {
        int size = locations.size();
        
        // Requiring more than one entry keeps the constructor's location, so the list is never
        // left empty.
        if (size > 1)
        {
            locations.remove(size - 1);
        }
        else
        {
            throw new IllegalStateException("attempting to remove the topmost file location");
        }
    }
}
