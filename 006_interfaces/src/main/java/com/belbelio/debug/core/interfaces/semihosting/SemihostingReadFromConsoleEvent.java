package com.belbelio.debug.core.interfaces.semihosting;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

/**
 * This event is generated when the target attempts to read
 * input from the console.
 */
public class SemihostingReadFromConsoleEvent extends AbstractEvent
{
    /**
     * Constructor.
     *
     * @param connection the connection that the event is generated on.
     */
	public SemihostingReadFromConsoleEvent(IConnection connection)
	{
		super(connection);
	}

	@Override
	public String toString()
	{
		// The name is fixed and has no connection details, so every instance prints the same text.
		return "SemihostingReadFromConsoleEvent"; //$NON-NLS-1$
	}
}
