package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.rddi.IDebugObserver;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.RDDI_CHAN_OP;
import com.belbelio.rddi.RDDI_EVENT_TYPE;
import com.belbelio.rddi.RDDI_Event;

import java.nio.ByteBuffer;

/**
 * Real-time trace capture from a target's SWO trace port.
 *
 */
public class SWOStreamingTraceCapture extends ConnectableStreamingTraceCaptureBase implements IDebugObserver
{
    private IDebug m_Debug;
    private boolean m_PassiveConnected;
    
    private static int DEVICE_ZERO = 0;
    /**
     * The same ID is used to start and stop the channel and to filter incoming data.
     */
    private static int SWO_CHANNEL_ID = 0x4F5753; // "SWO"
   

    /**
     * Contructs a SWO streaming trace capture that uses a hardware capture.
     *
     * @param configuration
     *            Associated configuration
     * @throws DTSLException
     *             If the connection details of the device could not be found
     */
    public SWOStreamingTraceCapture( IConfiguration configuration, String name ) throws DTSLException
    {
        super( configuration, name );
        m_Debug = configuration.getDebug();
        m_PassiveConnected = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.debug.dtsl.impl.Resource#connect()
     */
    @Override
    public synchronized void connect() throws DTSLException
    {
        // The observer is added only after the passive connection is open, so it is not added if
        // opening throws.
        if (!m_PassiveConnected)
        {
            try {
                //open a passive connection
                m_Debug.openPassiveConn(DEVICE_ZERO, null, null, null);
                m_PassiveConnected = true;
            }
            catch(RDDIException ex)
            {
                throw new DTSLException(Messages.OPEN_PASSIVE_CONN_FAILED.format(ex.getMessage()), ex);
            }
        }
        //Register with the debug and hook up to the SWO output
        m_Configuration.addDebugEventObserver(this);
       super.connect();
    }

    @Override
    public synchronized void start() throws DTSLException 
    {
        try {
            // Only starts the channel. The passive connection must already be open from connect().
            m_Debug.chanCtrl(DEVICE_ZERO, SWO_CHANNEL_ID, RDDI_CHAN_OP.RDDI_CHAN_START.swigValue());
        }
        catch(RDDIException ex)
        {
            throw new DTSLException(Messages.START_CHAN_FAILED.format(ex.getMessage()), ex);
        }
    }

    @Override
    public synchronized void stop() throws DTSLException 
    {
        try {
            m_Debug.chanCtrl(DEVICE_ZERO, SWO_CHANNEL_ID, RDDI_CHAN_OP.RDDI_CHAN_STOP.swigValue());
        }
        catch(RDDIException ex)
        {
            throw new DTSLException(Messages.STOP_CHAN_FAILED.format(ex.getMessage()), ex);
        }
    }

    /**
     * Called when a debug event occurs.
     * 
     * @param event
     *            The debug event.
     */
    public void processEvent( RDDI_Event event )
    {
        //If the SWO event has occurred 
        if (event.getEventType() == RDDI_EVENT_TYPE.RDDI_ASYNC_COMMS &&
            event.getDetails().getComms_details().getChannelID() == SWO_CHANNEL_ID )
        {
            // ByteBuffer.wrap does not copy, so listeners see the event's own byte array.
            notifyListeners(0, ByteBuffer.wrap(event.getMessageData()));
        }

        //Report messages on channel 0 to the listeners as errors
        if (event.getEventType() == RDDI_EVENT_TYPE.RDDI_ASYNC_MESSAGE &&
            event.getDetails().getComms_details().getChannelID() == 0 )
        {
            // The message bytes are decoded with the platform default charset and reported at
            // ERROR level.
            IStreamingTraceListener.StreamingTraceMessage traceMsg = new IStreamingTraceListener.StreamingTraceMessage(IStreamingTraceListener.StreamingTraceMessage.MessageLevel.ERROR, "", new String(event.getMessageData()));
            notifyAllListeners(traceMsg);
        }
    }

}
