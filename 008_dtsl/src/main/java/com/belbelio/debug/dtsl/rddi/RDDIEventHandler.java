/*
 * Moves RDDI debug events off the calling thread: event() queues each event's details, and a
 * worker started by start() takes them in arrival order and passes each to notifyEvent. stop()
 * clears the active flag, interrupts the worker and joins it; details still queued at that point
 * are not delivered.
 */
package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.IDebugCallback;
import com.belbelio.rddi.RDDI_EVENT_TYPE;
import com.belbelio.rddi.RDDI_Event;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Allows incoming events to be sent back to client code.
 */
public class RDDIEventHandler extends RDDIEventNotifier implements IDebugCallback, Runnable
{
    private static final Log                                    m_Log = LogFactory.getLog(RDDIEventHandler.class);
    private static final AtomicInteger                          threadId = new AtomicInteger( 1 );
    
    private BlockingQueue<RDDI_Event>                           m_Events = new LinkedBlockingQueue<RDDI_Event>();
    private boolean                                             m_active = false;
    private Thread                                              m_thread = null;


    public synchronized void start()
    {
        m_active = true;
        m_thread = new Thread( this, "RDDI event handler thread " + threadId.getAndIncrement() );
        m_thread.start();
    }


    @Override
    public void event(RDDI_EVENT_TYPE event, RDDI_Event details)
    {
        // Only the details are queued; the event type is not kept.
        m_Events.add( details );
    }


    public synchronized boolean isActive()
    {
        return m_active;
    }


    @Override
    public void run()
    {
        while( isActive() )
        {
            RDDI_Event event;

            try
            {
                event = m_Events.take();
            }
            catch( InterruptedException e )
            {
                // The interrupt sent by stop() lands here; the loop then sees isActive() is false
                // and exits.
                continue;
            }

            try
            {
                notifyEvent( event );
            }
            catch( Exception e )
            {
                // Logged rather than thrown, so one failing event does not end the worker thread.
                m_Log.error( new DTSLException( Messages.DEBUG_CALLBACK_FAILED.format(), e ) );
            }
        }

    }


    public void stop() throws InterruptedException
    {
        Thread thread = getThread();
        if( thread != null )
        {
            interrupt();
            thread.join();
        }
    }


    private synchronized Thread getThread()
    {
        return m_thread;
    }


    private synchronized void interrupt()
    {
        // Cleared before interrupting: if the worker is between the isActive() check and take(),
        // the pending interrupt makes take() throw at once and the next check ends the loop.
        m_active = false;
        m_thread.interrupt();
    }
}
