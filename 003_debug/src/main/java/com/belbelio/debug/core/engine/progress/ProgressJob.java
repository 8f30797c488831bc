package com.belbelio.debug.core.engine.progress;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NewProgressJobEvent;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;

/**
 * {@link IUpdatableProgressMonitor} which fires a {@link NewProgressJobEvent} when started.
 */
public class ProgressJob extends UpdatableProgressMonitorWrapper
{
    private final static Log LOG = LogFactory.getLog(UpdatableProgressMonitorWrapper.class);

    private final IConnection connection;

    /**
     * Creates an updatable progress job with an {@link IFormattedMessage message} identifying it.
     *
     * @param connection The associated connection
     * @param name The name of the progress job
     */
    public ProgressJob(IConnection connection, IFormattedMessage name)
    {
        this(connection, new ProgressMonitor(name));
    }

    /**
     * Creates an updatable progress job with an {@link IUpdatableProgressMonitor progress monitor}.
     *
     * @param connection The associated connection
     * @param monitor The progress monitor to be wrapped
     */
    public ProgressJob(IConnection connection, IUpdatableProgressMonitor monitor)
    {
        super(monitor);

        this.connection = connection;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#start(long)
     */
    @Override
    public synchronized void start(long total)
    {
        super.start(total);

        // The event lists the wrapped monitor, not this wrapper, as its only job. It is built
        // after super.start, so a start that throws (already started, or total below 1) sends no
        // event.
        IEvent event = new NewProgressJobEvent(connection, Collections.singletonList(wrapped), wrapped.getName());
        try
        {
            // Blocks until the event has been delivered. A DebugException from sending is only
            // logged at debug level, and start still returns normally with the monitor running.
            connection.getEventSource().sendEventAndWait(event);
        }
        catch(DebugException e)
        {
            LOG.debug(e.getFormattedMessage(), e);
        }
    }
}
