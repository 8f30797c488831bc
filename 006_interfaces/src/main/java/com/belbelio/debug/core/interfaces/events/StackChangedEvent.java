package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Sent when the active stack frame has changed.
 */
@DefaultAnnotation(NonNull.class)
public class StackChangedEvent extends AbstractExecutionContextEvent
{
	/**
	 * Stored with no range check, so any int the sender passes, including a negative one, is kept.
	 */
	final int frameNumber;

	public StackChangedEvent(IConnection connection, IExecutionContext execContext, int frameNumber)
	{
		super(connection, execContext);
		this.frameNumber = frameNumber;
	}

	/**
	 * Gets the event's frame number.
	 *
	 * @return the event's frame number.
	 */
	public int getFrameNumber()
	{
		return frameNumber;
	}

	@Override
	public String toString()
	{
		// Appends the frame number to the superclass text; for frame 2 the output ends with ": 2".
		return super.toString() + ": " + frameNumber;
	}
}
