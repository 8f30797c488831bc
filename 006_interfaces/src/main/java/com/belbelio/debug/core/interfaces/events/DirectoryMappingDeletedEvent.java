package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;

/**
 * An event raised when remapped directory is removed.
 *
 */
public class DirectoryMappingDeletedEvent extends AbstractEvent implements IEvent
{
    private final IPathStringContainer fromPath;
    
    /**
     * The path is stored as given, with no null check and no lookup of an existing mapping.
     */
    public DirectoryMappingDeletedEvent(IConnection connection, IPathStringContainer  fromPath)
    {
        super(connection);
        this.fromPath = fromPath;
    }

    /**
     * @return the file path that was mapped from originally
     */
    public IPathStringContainer getFromPath()
    {
        return fromPath;
    }

    @Override
    public String toString()
    {
        return super.toString() + ": \""+fromPath; //$NON-NLS-1$
    }

}
