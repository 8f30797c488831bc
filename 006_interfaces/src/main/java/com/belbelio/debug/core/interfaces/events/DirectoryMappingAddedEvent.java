package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;

/**
 * An event raised when a directory in the source code has been remapped to a different directory
 *
 */
public class DirectoryMappingAddedEvent extends AbstractEvent implements IEvent
{
    private final IPathStringContainer fromPath;

    private final IPathStringContainer toPath;
    
    /**
     * Both paths are stored as given, with no null check; a null path prints as the text null in
     * toString.
     */
    public DirectoryMappingAddedEvent(IConnection connection, 
                                      IPathStringContainer  fromPath, 
                                      IPathStringContainer  toPath)
    {
        super(connection);
        this.fromPath = fromPath;
        this.toPath = toPath;
    }

    /**
     * @return the file path that was mapped from
     */
    public IPathStringContainer getFromPath()
    {
        return fromPath;
    }

    /**
     * @return the file path that it was mapped to
     */
    public IPathStringContainer getToPath()
    {
        return toPath;
    }
    
    @Override
    public String toString()
    {
        // Output reads as the class name, then the quoted source path mapped to the quoted
        // destination path.
        return super.toString() + ": \""+fromPath+"\" mapped to \"" + toPath + "\""; //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
    }

}
