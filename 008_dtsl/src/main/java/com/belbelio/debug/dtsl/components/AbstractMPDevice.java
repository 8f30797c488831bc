package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IAddressSpace;
import com.belbelio.debug.dtsl.interfaces.ICacheInfo;
import com.belbelio.debug.dtsl.interfaces.ICluster;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceInfo;
import com.belbelio.debug.dtsl.rddi.AbstractRDDIEventForwarder;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.rddi.RDDI_ARM_ISET;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.rddi.RDDI_EVENT_DETAILS;
import com.belbelio.rddi.RDDI_EVENT_STOP_CAUSE;
import com.belbelio.rddi.RDDI_EVENT_TYPE;
import com.belbelio.rddi.RDDI_Event;
import com.belbelio.rddi.RDDI_HWBRK_ATYPE;
import com.belbelio.rddi.RDDI_HWBRK_DTYPE;
import com.belbelio.rddi.RDDI_HWBRK_TYPE;
import com.belbelio.rddi.RDDI_RUNNING_EVENT_DETAILS;
import com.belbelio.rddi.event.RDDIEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract implementation of an {@link IDevice device target} that manages a multiple processor group.
 * <p>
 * This implementation enhances an {@link AbstractRDDIEventForwarder} such that it deals with
 * RDDI events in a level fashion. Whenever an RDDI state event is received, this class tests
 * to see if the multiple processor group is now in a consistent state. Once the group has
 * obtained a consistent running/stopped state subsequent events are forwarded, events are not
 * forwarded when the group is in the connecting state.
 * 
 * @see #forwardEvent(RDDI_Event)
 */
public abstract class AbstractMPDevice extends AbstractRDDIEventForwarder implements IDevice
{
    /**
     * A simple wrapper class for {@link RDDI_Event} that holds a list
     * of {@link RDDI_Event events} relating to all devices in the group.
     */
    public static class MP_RDDI_Event implements RDDI_Event
    {

    	private int m_deviceNo;
    	private RDDI_EVENT_TYPE m_type;

    	private List<RDDI_Event> m_events = new ArrayList<RDDI_Event>();
        
    	private boolean m_eventsPending;

		/**
		 * Constructor.
		 * @param id the virtual id of this device.
		 */
		public MP_RDDI_Event(int id)
		{
			super();
    		// Until setEventType is called the event is an async message. A new event says more
    		// events may be pending.
    		setEventType(RDDI_EVENT_TYPE.RDDI_ASYNC_MESSAGE);
    		setDeviceNo(id);
    		setEventsPending(true);
		}

		/**
		 * Adds an event to the list of events.
		 * @param evt event to be added to the list of events.
		 */
		public void addEvent(RDDI_Event evt)
        {
        	m_events.add(evt);
        }
        
        /**
         * Returns the list of events.
         * @return the list of events passed with this event.
         */
        public List<RDDI_Event> getEvents()
        {
        	// Returns the live list, not a copy.
        	return m_events;
        }
        
        /**
         * Returns {@code true} if more events from the current set of debug events
         * may be pending from this device. If {@code true} the client should wait for
         * the next event before attempting to access core state. If {@code false}
         * the client may assume that no further events are pending.
         */
        public boolean eventsPending()
        {
        	return m_eventsPending;
        }
        
        public void setEventsPending(boolean pending)
        {
        	m_eventsPending = pending;
        }

    	public byte[] getMessageData()
    	{
    		// A group event carries no message data or details. The per-child events are held in
    		// getEvents instead.
    		return null;
    	}

    	public void setMessageData(byte[] value)
    	{
    	}

    	public void setEventType(RDDI_EVENT_TYPE value)
    	{
    		m_type = value;
    	}

    	public RDDI_EVENT_TYPE getEventType()
    	{
    		return m_type;
    	}

    	public void setDeviceNo(int value)
    	{
    		m_deviceNo = value;
    	}

    	public int getDeviceNo()
    	{
    		return m_deviceNo;
    	}

    	public RDDI_EVENT_DETAILS getDetails()
    	{
    		return null;
    	}
    }
    
    /**
     * The logger engine to use for this class.
     */
    private static Log m_log = LogFactory.getLog(AbstractMPDevice.class);


    /** Current device index */
    private int                  m_currentDeviceIndex;
    private IDevice              m_currentDevice;
    
    /** List of devices in the MP group */
    private final List<IDevice> m_devices;
    
    /** Device internal name */
    private final String         m_name;
    
    /** Device ID - used internally during event forwarding */
    private final int            m_id; 
    
    /** Flag indicating connection state */
    private boolean              m_connected;
    
    /** Map of last reported state for each child device. */
    private final Map<Integer, RDDI_Event> m_deviceStates;
    
    /** Current consistency state */
    private ConsistencyState     m_consistencyState = ConsistencyState.CONNECTING;
    
    /** 
     * Maximum time to wait between state events received from RDDI.
     * <p> 
     * If no new events are received from RDDI within this time then forwarding of event will commence.
     */
    private int                  m_stateEventTimeout = 500;
    
    /** 
     * Maximum time to wait for consistent state from RDDI.
     * <p> 
     * If this time expires before consistent states are received from RDDI 
     * then an {@link RDDI_EVENT_TYPE#RDDI_PROC_STATE_UNKNOWN RDDI_PROC_STATE_UNKNOWN} event will be reported.
     */
    private int                  m_consistencyTimeout = 2000;
    
    /**
     * Only gives each waiter thread a distinct name.
     */
    private static final AtomicInteger s_threadId = new AtomicInteger( 1 );
    
    /** Thread that reads and sends events to notify. */
    private Thread m_stateWaiterThread;

    /** List of clusters */
    private List<ICluster> m_clusters;
    
    /**
     * IDs are unique across all instances in the JVM and increase from this start value.
     */
    private static final AtomicInteger s_nextInternalDeviceID = new AtomicInteger(0x10000000);
    private static int generateInternalDeviceID() {
		return s_nextInternalDeviceID.getAndIncrement();
	}
    
    /**
     * Constructor - takes a list of underlying devices
     * 
     * @param name Internal name for device
     * @param devices Collection of devices within the group
     * 
     * @throws DTSLException if an internal error occurs.
     */
    public AbstractMPDevice(String name, Collection<?> devices) throws DTSLException
    {
    	this(name, generateInternalDeviceID(), devices);
    }
    
    
    /**
     * Constructor, takes device internal name and a list of devices
     * @param name
     * @param id the device ID
     * @param devices
     * 
     * @deprecated the constructor that does not specify id should be used rather than this one
     */
    @Deprecated
    public AbstractMPDevice(String name, int id, Collection<?> devices) throws DTSLException
    {
    	m_devices = new ArrayList<IDevice>();
        m_name = name;   
        m_id = id;
        
        m_currentDeviceIndex = -1;
        m_currentDevice = null;
        m_connected = false;
        m_deviceStates = new HashMap<Integer, RDDI_Event>();
        m_clusters = null;
        
        if (!devices.isEmpty())
        {
	        // The first element decides how the whole collection is read. A collection that mixes
	        // clusters and devices fails in extractClusters or extractDevices with
	        // BAD_CLUSTER_SPECIFICATION. With an empty collection the group has no devices, the
	        // current device stays null and getClusters returns null.
	        if(devices.toArray()[0] instanceof ICluster)
	        {
	        	m_clusters = new LinkedList<ICluster>();
	        	extractClusters(devices);
	        }
	        else if (devices.toArray()[0] instanceof IDevice)
	            extractDevices(devices);
	        else
	        	throw new DTSLException(Messages.BAD_CLUSTER_SPECIFICATION.format(m_name));
        }
        
    }

    // Convert a list of clusters into a list of devices
    private void extractClusters(Collection<?> clusters) throws DTSLException
    {
    	ClusterThreadEnumerator cte = new ClusterThreadEnumerator();
    	
    	for (Object obj : clusters)
    	{
    		if (!(obj instanceof ICluster))
            	throw new DTSLException(Messages.BAD_CLUSTER_SPECIFICATION.format(m_name));
            else
            {
            	((ICluster)obj).setEnumerator(cte);
            	// Every cluster shares one enumerator, and each cluster's devices are appended in
            	// cluster order.
            	m_clusters.add((ICluster)obj);
            	for(IDevice d : ((ICluster)obj).getDevices())
            		addDevice(d);
            }
    	}
    }
    
    // Append the list of devices
    private void extractDevices(Collection<?> devices) throws DTSLException
    {
    	for (Object obj : devices)
        {
            if (!(obj instanceof IDevice))
            	throw new DTSLException(Messages.BAD_CLUSTER_SPECIFICATION.format(m_name));
            else
                addDevice((IDevice)obj);
        }
    }
    
    
    /**
     * Add a Device object to the internal list and update state
     * 
     * @param dev Device to be added
     */
    private void addDevice(IDevice dev)
    {
        m_devices.add(dev);
        
        // Set device to the core if not set
        if (m_currentDevice == null) {
            // The first device added becomes the current one, at index 0.
            m_currentDeviceIndex = m_devices.size() - 1;
            m_currentDevice = m_devices.get(m_currentDeviceIndex);
        }
    }
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getClusters()
     */
    @Override
    public List<ICluster> getClusters()
    {
    	return m_clusters;
    }
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getName()
     */
    @Override
    public String getName()
    {
        return m_name;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getID()
     */
    @Override
    public int getID()
    {
    	return m_id;
    }
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getSubDevices()
     */
    @Override
    public List<IDevice> getSubDevices()
    {
    	// This is a read-only view and reflects any later additions to m_devices.
    	return Collections.unmodifiableList(m_devices);
    }
    
    /**
     * 
     * Get the currently selected device within the group.
     * 
     * @return the current IDevice object.
     */
    public IDevice getCurrentDevice()
    {
    	return m_currentDevice;
    }
    
    /**
     * Utility function returning the current connection state of the device
     * 
     * @return {@code true} if we are connected, else {@code false}
     */
    public synchronized boolean isConnected()
    {
    	return m_connected;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getDeviceDetails(java.lang.StringBuilder,
     * java.lang.StringBuilder)
     */
    @Override
    public void getDeviceDetails(StringBuilder pName, StringBuilder pOptions) throws DTSLException
    {
        // This and the other single-device operations go to the current device only. They need at
        // least one device, because otherwise m_currentDevice is null.
        m_currentDevice.getDeviceDetails(pName, pOptions);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#openConn(int[], int[], java.lang.StringBuilder)
     */
    @Override
    synchronized public void openConn(int[] pId, int[] pVersion, StringBuilder pMessage) throws DTSLException
    {
        if (m_connected)
            throw new DTSLException(Messages.ALREADY_CONNECTED.format(getName()));
        
    	StringBuilder thisMessage = new StringBuilder(1024);
    	List<String> connectMessages = new LinkedList<String>();
    	List<IDevice> openedDevices = new LinkedList<IDevice>();
    	
    	try
    	{
	    	// Open each device in turn
	        for(IDevice device : m_devices)
	        {
	            // Connect to the device
	            device.openConn(pId, pVersion, thisMessage);
	            
	            // Recorded only after a successful open, so the rollback closes exactly the
	            // children that are connected.
	            openedDevices.add(device);
	            
	            // Accumulate the messages for each device
	            connectMessages.add(thisMessage.toString());
	            // The buffer is reused for each child, so it must be cleared after each read.
	            // Otherwise every message would also contain the text of the children before it.
	            thisMessage.setLength(0);
	        }
	        
	        // Concatenate the messages from each device
	        if(pMessage != null)
	            pMessage.append(generateConnectMessage(connectMessages));
	        
	        // Return our own ID and version
	        if(pId != null)
	            pId[0] = m_id;
	        if(pVersion != null)
	        	pVersion[0] = 1;
	        
	        // We're connected now
	        m_connected = true;
    	} 
    	catch (DTSLException except)
    	{
    		// on an exception, close any devices that opened successfully
    		for (IDevice dev : openedDevices)
    		{
    			try
    			{
    				dev.closeConn();
    			}
    			catch(DTSLException e)
    			{
    				// ignore this, as we are already throwing another exception
    			}
    		}
    		// Children opened before the failure are closed again, so a failed openConn leaves no
    		// child connected. Close errors are dropped in favour of the original cause.
    		throw new DTSLException(Messages.CONNECTION_FAILED.format(getName()), except);
    	}
       
        // We are now in the connecting state.
        m_consistencyState = ConsistencyState.CONNECTING;
        
        // Start the thread that waits on state forwarding
        startStateWaiter();
    }
    
    

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#openPassiveConn(int[], int[], java.lang.StringBuilder)
     */
    @Override
    synchronized public void openPassiveConn(int[] pId, int[] pVersion, StringBuilder pMessage) throws DTSLException
    {
    	StringBuilder thisMessage = new StringBuilder();
    	List<String> connectMessages = new LinkedList<String>();
    	
        // Open each device in turn
        for(IDevice device : m_devices)
        {
            // Connect to the device
            device.openPassiveConn(pId, pVersion, thisMessage);
            
            // Accumulate the messages for each device
            connectMessages.add(thisMessage.toString());
            thisMessage.setLength(0);
        }
        
    	// Return our own ID and version
        if(pId != null)
            pId[0] = m_id;
        if(pVersion != null)
        	pVersion[0] = 1;

        // Concatenate the messages from each device
    	if (pMessage != null)
    		pMessage.append(generateConnectMessage(connectMessages));
    }

    /**
	 * Helper method to generate a connection message suitable for
	 * {@link #openConn(int[], int[], StringBuilder)} and
	 * {@link #openPassiveConn(int[], int[], StringBuilder)} based on the
	 * <emphasis>thisMessage</emphasis> from each of the child devices.
	 * 
	 * The child devices are assumed to have been connected in the same order as
	 * received in the collection.
	 * 
	 * @param thisMessages
	 *            the message generated by each device. Cannot be {@code null}.
	 * @return a string containing the connection string.
	 */
    protected abstract String
    generateConnectMessage(Iterable<String> thisMessages);
    
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#closeConn()
     */
    @Override
    public void closeConn() throws DTSLException
    {
        // Every child is closed even if an earlier one fails. Only the first error is rethrown,
        // after the loop.
        DTSLException err = null;
        
        for(IDevice device : m_devices)
        {
            try {
                // Close device
                device.closeConn();
                
            } catch(DTSLException e) {
                if (err == null) {
                    err = e;
                }
            }
        }
        
        try
        {
        	if (err != null)
        	{
        		throw err;
        	}
        }
        finally
        {
            // Runs whether or not a child failed to close. notifyAll wakes the waiter, which sees
            // m_connected false and exits.
            synchronized (this)
            {
            	// Set to not connected
            	m_connected = false;
            	notifyAll();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getCapabilities(com.belbelio.rddi.RDDI_CAP_ID, int[],
     * int[])
     */
    @Override
    public void getCapabilities(RDDI_CAP_ID blockID, int[] pBlockData, int[] blockDataUsed) throws DTSLException
    {
        m_currentDevice.getCapabilities(blockID, pBlockData, blockDataUsed);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#chanCtrl(int, int)
     */
    @Override
    public void chanCtrl(int channelID, int operation) throws DTSLException
    {
        m_currentDevice.chanCtrl(channelID, operation);
    }
    
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#chanSend(int, byte[], int[], int[])
     */
    @Override
    public void chanSend(int channelID, byte[] pDataIn, int[] pOutBufSpace, int[] pInBufData) throws DTSLException
    {
        m_currentDevice.chanSend(channelID, pDataIn, pOutBufSpace, pInBufData);
    }
    
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getConfig(java.lang.String, java.lang.StringBuilder)
     */
    @Override
    public void getConfig(String pConfigName, StringBuilder pConfigValueOut) throws DTSLException
    {
        m_currentDevice.getConfig(pConfigName, pConfigValueOut);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getConfigInfo(java.lang.String, java.lang.String,
     * java.lang.StringBuilder)
     */
    @Override
    public void getConfigInfo(String pConfigName, String pKeyName, StringBuilder pConfigValueOut) throws DTSLException
    {
        m_currentDevice.getConfigInfo(pConfigName, pKeyName, pConfigValueOut);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#setConfig(java.lang.String, java.lang.String)
     */
    @Override
    public void setConfig(String pConfigName, String pConfigValueIn) throws DTSLException
    {
        m_currentDevice.setConfig(pConfigName, pConfigValueIn);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#memWrite(long, long, com.belbelio.rddi.RDDI_ACC_SIZE,
     * int, boolean, int, byte[])
     */
    @Override
    public void memWrite(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check, int count,
            byte[] pDataIn) throws DTSLException
    {
        m_currentDevice.memWrite(page, address, size, rule, check, count, pDataIn);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#memRead(long, long, com.belbelio.rddi.RDDI_ACC_SIZE,
     * int, int, byte[])
     */
    @Override
    public void memRead(long page, long address, RDDI_ACC_SIZE size, int rule, int count, byte[] pDataOut)
            throws DTSLException
    {
        m_currentDevice.memRead(page, address, size, rule, count, pDataOut);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#memReadList(int, com.belbelio.rddi.IDebug.MemReadOp[])
     */
    @Override
    public void memReadList(int rule, IDebug.MemReadOp[] memList) throws DTSLException
    {
        m_currentDevice.memReadList(rule, memList);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#memReadListEx(int,
     * com.belbelio.rddi.IDebug.MemReadOpEx[])
     */
    @Override
    public void memReadListEx(int rule, IDebug.MemReadOpEx[] memList) throws DTSLException
    {
        m_currentDevice.memReadListEx(rule, memList);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#memDownload(long, long,
     * com.belbelio.rddi.RDDI_ACC_SIZE, int, boolean, int, byte[])
     */
    @Override
    public void memDownload(long page, long addr, RDDI_ACC_SIZE accessSize, int rule, boolean check, int iterations,
            byte[] pDataIn) throws DTSLException
    {
        m_currentDevice.memDownload(page, addr, accessSize, rule, check, iterations, pDataIn);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#memDownloadEnd(int[], long[], long[], long[])
     */
    @Override
    public void memDownloadEnd(int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr, long[] pErrorOffset)
            throws DTSLException
    {
        m_currentDevice.memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#memFill(long, long,
     * com.belbelio.rddi.RDDI_ACC_SIZE, int, boolean, int, long)
     */
    @Override
    public void memFill(long page, long addr, RDDI_ACC_SIZE accessSize, int rule, boolean check, int iterations,
            long pattern) throws DTSLException
    {
        m_currentDevice.memFill(page, addr, accessSize, rule, check, iterations, pattern);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#memCopy(long, long, com.belbelio.rddi.RDDI_ACC_SIZE,
     * int, boolean, int, long, long)
     */
    @Override
    public void memCopy(long sourcePage, long sourceAddr, RDDI_ACC_SIZE accessSize, int rule, boolean check,
            int byteCopySize, long destPage, long destAddr) throws DTSLException
    {
        m_currentDevice.memCopy(sourcePage, sourceAddr, accessSize, rule, check, byteCopySize, destPage, destAddr);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#regWriteBlock(int, int, int[])
     */
    @Override
    public void regWriteBlock(int startID, int count, int[] pDataIn) throws DTSLException
    {
        m_currentDevice.regWriteBlock(startID, count, pDataIn);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#regReadBlock(int, int, int[])
     */
    @Override
    public void regReadBlock(int startID, int count, int[] pDataOut) throws DTSLException
    {
        m_currentDevice.regReadBlock(startID, count, pDataOut);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#regCodeSequence(int, com.belbelio.rddi.RDDI_ARM_ISET,
     * int, int, byte[], int[], int, int[])
     */
    @Override
    public void regCodeSequence(int type, RDDI_ARM_ISET instSet, int flags, int dirtyMap, byte[] pCode, int[] pDataIn,
            int outCount, int[] pDataOut) throws DTSLException
    {
        m_currentDevice.regCodeSequence(type, instSet, flags, dirtyMap, pCode, pDataIn, outCount, pDataOut);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#regReadList(int[], int[])
     */
    @Override
    public void regReadList(int[] pRegisterList, int[] pDataOut) throws DTSLException
    {
        m_currentDevice.regReadList(pRegisterList, pDataOut);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#regWriteList(int[], int[])
     */
    @Override
    public void regWriteList(int[] pRegisterList, int[] pDataIn) throws DTSLException
    {
        m_currentDevice.regWriteList(pRegisterList, pDataIn);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#systemReset(int)
     */
    @Override    
    public void systemReset(int resetType) throws DTSLException
    {
        m_currentDevice.systemReset(resetType);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#TAPReset()
     */
    @Override
    public void TAPReset() throws DTSLException
    {
        m_currentDevice.TAPReset();
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#setHWBreak(com.belbelio.rddi.RDDI_HWBRK_TYPE,
     * com.belbelio.rddi.RDDI_HWBRK_ATYPE, long, long, long, int, int, com.belbelio.rddi.RDDI_HWBRK_DTYPE,
     * long, long, long, long, int, java.util.Collection)
     */
    @Override
    public int setHWBreak(RDDI_HWBRK_TYPE breakpointType, RDDI_HWBRK_ATYPE addressMatch, long page, long addr,
            long addr2, int count, int thenHandle, RDDI_HWBRK_DTYPE dataMatch, long data, long data2, long input,
            long output, int flags, Collection<Integer> subDevices) throws DTSLException
    {
        return m_currentDevice.setHWBreak(breakpointType, addressMatch, page, addr, addr2, count, thenHandle,
                dataMatch, data, data2, input, output, flags, subDevices);
    }

    /**
     * 
     * Set a hardware breakpoint on the default devices
     * 
     * @param breakpointType {@link RDDI_HWBRK_TYPE}
     * @param addressMatch {@link RDDI_HWBRK_ATYPE}
     * @param page page
     * @param addr primary address
     * @param addr2 secondary address
     * @param count break count
     * @param thenHandle linked list hardware breakpoint handle
     * @param dataMatch {@link RDDI_HWBRK_DTYPE}
     * @param data data match/mask
     * @param data2 data match/mask
     * @param input input trigger state
     * @param output output trigger state
     * @param flags extension flags
     * 
     * @return handle to the breakpoint
     * @throws DTSLException
     */
    @Override
    public int setHWBreak(RDDI_HWBRK_TYPE breakpointType, RDDI_HWBRK_ATYPE addressMatch, long page, long addr,
            long addr2, int count, int thenHandle, RDDI_HWBRK_DTYPE dataMatch, long data, long data2, long input,
            long output, int flags) throws DTSLException
    {
        // Set the default targets for now
        return setHWBreak(breakpointType, addressMatch, page, addr, addr2, count, thenHandle, dataMatch, data, data2,
                input, output, flags, null);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#clearHWBreak(int)
     */
    @Override
    public void clearHWBreak(int breakpointID) throws DTSLException
    {
        m_currentDevice.clearHWBreak(breakpointID);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getHWBreakPassCount(int, int[])
     */
    @Override
    public void getHWBreakPassCount(int breakpointID, int[] pCount) throws DTSLException
    {
        m_currentDevice.getHWBreakPassCount(breakpointID, pCount);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#resetHWBreakPassCount(int)
     */
    @Override
    public void resetHWBreakPassCount(int breakpointID) throws DTSLException
    {
        m_currentDevice.resetHWBreakPassCount(breakpointID);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#setProcBreak(java.lang.String)
     */
    @Override
    public void setProcBreak(String breakID) throws DTSLException
    {
        m_currentDevice.setProcBreak(breakID);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#clearProcBreak(java.lang.String)
     */
    @Override
    public void clearProcBreak(String breakID) throws DTSLException
    {
        m_currentDevice.clearProcBreak(breakID);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#listProcBreaks()
     */
    @Override
    public String[] listProcBreaks() throws DTSLException
    {
        return m_currentDevice.listProcBreaks();
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getProcBreakDetail(java.lang.String, int[],
     * java.lang.StringBuilder, java.lang.StringBuilder)
     */
    @Override
    public void getProcBreakDetail(String pBreakID, int[] pEnabled, StringBuilder pName, StringBuilder pDescription)
            throws DTSLException
    {
        m_currentDevice.getProcBreakDetail(pBreakID, pEnabled, pName, pDescription);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#setSWBreak(long, long, int)
     */
    @Override
    public int setSWBreak(long page, long addr, int flags) throws DTSLException
    {
        return m_currentDevice.setSWBreak(page, addr, flags);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#clearSWBreak(int)
     */
    @Override
    public void clearSWBreak(int breakpointID) throws DTSLException
    {
        m_currentDevice.clearSWBreak(breakpointID);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#clearAllBreaks(int)
     */
    @Override
    public void clearAllBreaks(int type) throws DTSLException
    {
        m_currentDevice.clearAllBreaks(type);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#step(int, int)
     */
    @Override
    public int step(int count, int flags) throws DTSLException
    {
        return m_currentDevice.step(count, flags);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#reverseStep(int, int)
     */
    @Override
    public int reverseStep(int count, int flags) throws DTSLException
    {
        return m_currentDevice.reverseStep(count, flags);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#stop()
     */
    @Override
    public void stop() throws DTSLException
    {
        m_currentDevice.stop();
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#go()
     */
    @Override
    public void go() throws DTSLException
    {
        m_currentDevice.go();
        // Records the child as running without waiting for its RDDI event, so later consistency
        // checks count it as running. Nothing is forwarded from here, and the consistency state is
        // not re-evaluated.
        setDeviceState(createRunningEvent(m_currentDevice.getID()));
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#reverseGo()
     */
    @Override
    public void reverseGo() throws DTSLException
    {
        m_currentDevice.reverseGo();
        setDeviceState( createRunningEvent(m_currentDevice.getID() ) );
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getExecStatus(int[], int[], long[], long[],
     * long[])
     */
    @Override
    public void getExecStatus(int[] pState, int[] pCause, long[] pDetail, long[] pTripPage, long[] pTripAddress)
            throws DTSLException
    {
        m_currentDevice.getExecStatus(pState, pCause, pDetail, pTripPage, pTripAddress);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getExecStatusRegs(int[], int[], long[], long[],
     * long[], int[], int[])
     */
    @Override
    public void getExecStatusRegs(int[] pState, int[] pCause, long[] pDetail, long[] pTripPage, long[] pTripAddress,
            int[] regValuesLen, int[] pRegValues) throws DTSLException
    {
        m_currentDevice.getExecStatusRegs(pState, pCause, pDetail, pTripPage, pTripAddress, regValuesLen, pRegValues);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#regSetList(int, int[], int)
     */
    @Override
    public void regSetList(int listNo, int[] pRegisterList, int registerListLen) throws DTSLException
    {
        m_currentDevice.regSetList(listNo, pRegisterList, registerListLen);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#regRWList(com.belbelio.rddi.IDebug.RegAccOp[])
     */
    @Override
    public void regRWList(IDebug.RegAccOp[] regAccOpList) throws DTSLException
    {
        m_currentDevice.regRWList(regAccOpList);
    }
    

    //////////////
    // Interface IThreadDebug
    //////////////
    
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.IThreadDebug#setCurrentThread(int)
     */    
    @Override
    public void setCurrentThread(int thread) throws DTSLException
    {
        checkConnected();
        // Thread numbers are positions in m_devices, from 0 to size - 1. They are not device IDs.
        if( (thread >= 0) && (thread < m_devices.size()) )
        {
            m_currentDeviceIndex = thread;
            m_currentDevice = m_devices.get(thread);
        }
        else {
            // no such core
            throw new DTSLException(Messages.CANNOT_FIND_DEVICE.format(thread));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.IThreadDebug#getCurrentThread()
     */
    @Override
    public int getCurrentThread() throws DTSLException
    {
        checkConnected();
        // This is -1 if no device was ever added.
        return m_currentDeviceIndex;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.IThreadDebug#getThreadList()
     */
    @Override
    public Set<Integer> getThreadList() throws DTSLException
    {
        checkConnected();
        
        // Wrap into a tree set to pass to interface
        Set<Integer> threads = new TreeSet<Integer>();
        
        // The thread list is the index range in ascending order. For example, four devices give
        // {0, 1, 2, 3}.
        for( int i = 0; i < m_devices.size(); i++ )
            threads.add((Integer)i);
        
        return threads;        
    }
    
    
    //////////////
    // Interface IDebugAttrib
    //////////////
    
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.IDebugAttrib#setResolvedSymbolsList(java.lang.String)
     */
    @Override
    public void setResolvedSymbolsList(String list) throws DTSLException
    {
        m_currentDevice.setResolvedSymbolsList(list);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.IDebugAttrib#getResolveSymbolsList()
     */
    @Override
    public String getResolveSymbolsList() throws DTSLException
    {
        return m_currentDevice.getResolveSymbolsList();
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.IDebugAttrib#getRegisterID(java.lang.String)
     */
    @Override
    public int getRegisterID(String name) throws DTSLException
    {
        return m_currentDevice.getRegisterID(name);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.IDebugAttrib#getRegisterSize(java.lang.String)
     */
    @Override
    public int getRegisterSize(String name) throws DTSLException
    {
        return m_currentDevice.getRegisterSize(name);
    }

    private void checkConnected() throws DTSLException
    {
        if( !m_connected )
            throw new DTSLException(Messages.NO_CONNECTION.format());
    }
    
    //////////////
    // Event Handling
    //////////////

	/**
	 * Register this object as an observer for debug events on the underlying
	 * devices.
	 * 
	 * @see com.belbelio.debug.dtsl.rddi.AbstractRDDIEventForwarder#registerWithEventSources()
	 */
    @Override
	protected void registerWithEventSources() throws DTSLException
	{
    	for (IDevice device : m_devices) {
    		// The group observes every child, so each child's state event reaches forwardEvent.
    		device.addDebugEventObserver(this);
    	}
	}

	/**
	 * Unregister from the underlying devices.
	 * 
	 * @see com.belbelio.debug.dtsl.rddi.AbstractRDDIEventForwarder#unregisterFromEventSources()
	 */
    @Override
	protected void unregisterFromEventSources() throws DTSLException
	{
	    for (IDevice device : m_devices) {
		    device.removeDebugEventObserver(this);
	    }
	}

    /**
     * {@inheritDoc}
     * <p>
     * Forwards one of the state events (e.g.
     * {@link RDDI_EVENT_TYPE#RDDI_PROC_STATE_STOPPED RDDI_PROC_STATE_STOPPED})
     * when all the processors have stopped. Other event types (BRKPTHIT,
     * EXCEPTION, etc.) are forwarded to any registered observers.
     * <p>
     * To handle single core events and multicore events differently override
     * this method.
     * 
     * @see com.belbelio.debug.dtsl.rddi.AbstractRDDIEventForwarder#forwardEvent
     * (com.belbelio.rddi.RDDI_Event)
     */
    @Override
	public RDDI_Event forwardEvent(RDDI_Event event)
	{
    	RDDI_Event fwdEvent = null;
    	// Events carrying the group's own ID are treated as the group's. Anything else is taken to
    	// come from a child.
    	if (event.getDeviceNo() == m_id)
    	{
    		fwdEvent = handleMPDeviceEvent(event);
    	}
    	else
    	{
            fwdEvent = handleChildDeviceEvent(event);    		
    	}
	    return fwdEvent;
	}

	/**
	 * Handles events that are generated from the MP device itself. Currently no
	 * events are generated from the MP device so this implementation simply
	 * returns the event unchanged.
	 * 
	 * @param event a non-{@code null} debug event to be handled.
	 * @return the event to be forwarded to event listeners.
	 */
	protected RDDI_Event handleMPDeviceEvent(RDDI_Event event) 
	{
		return event;
	}

	/**
	 * Handles events generated from child devices.
	 * 
	 * Running, stopped, reset, power-down and session pause events are only
	 * forwarded if appropriate and in order to maintain consistency
	 * <p>
	 * All other events are forwarded.
	 * 
	 * @param event a non-{@code null} debug event to be handled.
	 * @return the event to be forwarded to event listeners.
	 * 
	 * @see #handleExecStateEvent(RDDI_Event)
	 */
	protected RDDI_Event handleChildDeviceEvent(RDDI_Event event)
	{
		RDDI_Event fwdEvent = null;
		switch (event.getEventType())
		{
		case RDDI_PROC_STATE_RUNNING:
		case RDDI_PROC_STATE_STOPPED:
		case RDDI_HELD_IN_RESET:
		case RDDI_POWERED_DOWN:
		case RDDI_SESSION_PAUSE:
			fwdEvent = handleExecStateEvent(event);
			break;
		default:
			// The event is relabelled in place with the group ID, so observers see it as coming
			// from the group and not from the child.
			event.setDeviceNo(m_id);
			fwdEvent = event;
		}
		return fwdEvent;
	}

	/**
	 * Runs on the event delivery thread and shares the monitor with the waiter thread, so state
	 * updates and transitions are never seen half-done. It returns null to suppress the event, or
	 * a group state event. It is a state machine over ConsistencyState. CONNECTING waits until
	 * every child has reported. CONSISTENT forwards the agreed state. PENDING_EVENTS holds back
	 * disagreeing states while the waiter times them. FORWARDING_EVENTS and INCONSISTENT pass
	 * states on with an overall UNKNOWN type when the children disagree.
	 */
	private synchronized RDDI_Event handleExecStateEvent(RDDI_Event event)
	{
		setDeviceState(event);
		
		Set<RDDI_EVENT_TYPE> states = getSetOfStatesForConsistencyCalc();
		
		// Agreement is judged on the set of distinct states, ignoring powered-down and
		// held-in-reset cores. For example, three cores STOPPED, STOPPED and POWERED_DOWN give
		// {STOPPED}, which counts as consistent. If every core is powered down or in reset, the
		// set is empty and still counts as consistent; the forwarded type then becomes UNKNOWN,
		// because the set does not hold exactly one state.
		boolean consistent = states.size() <= 1;
        boolean forwardEvent = true;
        if (consistent) 
        {
        	if (m_consistencyState == ConsistencyState.CONNECTING)
        	{
        		// Agreement among the children that have reported so far is not enough while
        		// connecting. Every child must have a recorded state first, so a group of four
        		// needs four entries in m_deviceStates.
        		if (m_deviceStates.size() == m_devices.size()) 
        		{
        			setConsistencyState(ConsistencyState.CONSISTENT);
        			// Wakes the waiter so it drops the CONNECTING timeout and picks up the one for
        			// the new state. For CONSISTENT that means waiting with no timeout.
        			notify();
        		}
        		else
        		{
        			// Not every child has reported yet, so agreement among part of the group is
        			// not forwarded.
        			forwardEvent = false;
        		}
        	}
        	else if (m_consistencyState != ConsistencyState.CONSISTENT) 
        	{
              // It is mandatory to forward consistent states.
              setConsistencyState(ConsistencyState.CONSISTENT);
              notify();
        	}
        } 
        else
        {
        	// Look out for inconsistent states we won't forward.
        	switch (m_consistencyState)
        	{
        	case CONNECTING:
        		// Even once all children have reported, a disagreement during connection is never
        		// forwarded. The waiter gets m_stateEventTimeout to see the children settle before
        		// it reports UNKNOWN.
        		if (m_deviceStates.size() == m_devices.size())
        		{
        			forwardEvent = false;
        			setConsistencyState(ConsistencyState.PENDING_EVENTS);
        			notify();
        		}
        		else
        		{
        			forwardEvent = false;
        		}
              	break;
            // A disagreement after a forwarded consistent state is held back rather than reported
            // at once. Cores stopping one after another then produce a single group event when
            // they agree again, or an UNKNOWN event from the waiter when the timeout expires.
            case CONSISTENT:
               // Suppress this event; a consistent state was reported and
               // probably forwarded so record the change in the state.
               forwardEvent = false;
               setConsistencyState(ConsistencyState.PENDING_EVENTS);
               notify();
               break;
            case PENDING_EVENTS:
            	// Disagreements stay suppressed while the waiter times the PENDING_EVENTS period.
            	forwardEvent = false;
               	break;
            // Disagreements in FORWARDING_EVENTS and INCONSISTENT fall through here and are
            // forwarded. The overall type is UNKNOWN because more than one state is present.
            default:
            	break;
            }
        }
        RDDI_Event mpEvent = null;
        if (forwardEvent)
        {
        	// The overall type is the single shared state, or UNKNOWN when the states differ or
        	// none remain after the exclusions.
        	RDDI_EVENT_TYPE overallState = (states.size() == 1) ?
        				states.iterator().next() : RDDI_EVENT_TYPE.RDDI_PROC_STATE_UNKNOWN;
        	mpEvent = createStateEvent (overallState);
        }
        return mpEvent;
	}


	/**
	 * Create a state event to forward that holds the last reported state of
	 * each child device.
	 * @param overallState the state to set up in the MP event.
	 * @return the state Event.
	 */
	protected MP_RDDI_Event createStateEvent(RDDI_EVENT_TYPE overallState)
	{
		// The state events come out in HashMap iteration order, not in device order. There is
		// exactly one event per child that has reported.
		MP_RDDI_Event mpEvent = new MP_RDDI_Event(getID());
		// Forward the last reported state of each child device.
		for (RDDI_Event e : m_deviceStates.values())
		{
			mpEvent.addEvent(e);
		}
		mpEvent.setEventType(overallState);
		return mpEvent;
	}

	/**
	 * Gets the set of all RDDI states reported by each device.
	 * 
	 * @return the set of all RDDI states reported by each device.
	 */
	private Set<RDDI_EVENT_TYPE> getSetOfAllStates()
	{
		Set<RDDI_EVENT_TYPE> result = new HashSet<RDDI_EVENT_TYPE>();
		for (RDDI_Event e : m_deviceStates.values())
		{
			result.add(e.getEventType());
		}
		return result;
	}


	/**
	 * Gets the set of states from each device that is used to calculate
	 * consistency.
	 * <p>
	 * Powered-down and held-in-reset states are left out, so that cores in
	 * those states do not prevent the remaining cores from being reported as
	 * consistent.
	 * 
	 * @return the set of RDDI states reported by devices that are used for
	 * 			reporting upwards.
	 */
	private Set<RDDI_EVENT_TYPE> getSetOfStatesForConsistencyCalc()
	{
		Set<RDDI_EVENT_TYPE> states = getSetOfAllStates();
		// Both states are dropped from the consistency set only. createStateEvent still forwards
		// the children's own powered-down or reset events.
		states.remove(RDDI_EVENT_TYPE.RDDI_POWERED_DOWN);
		states.remove(RDDI_EVENT_TYPE.RDDI_HELD_IN_RESET);
		return states;
	}
	

    /*
     * State waiting methods
     */
    private synchronized void startStateWaiter()
    {
        // At most one waiter thread runs at a time. The waiter clears the reference when it exits
        // on disconnection, so a later connection starts a new one.
        if(m_stateWaiterThread == null)
        {
	        // Set the thread running
            m_stateWaiterThread = new Thread(new Runnable() {
        		@Override
		        public void run() {
		            stateWaiter();
		        }
	        }, "MP device state handler thread " + s_threadId.getAndIncrement());
	        
            m_stateWaiterThread.start();
	    }
    }
    
    /**
     * Implementation of the thread that waits for periodic state event forwarding.
     * <p>
     * Waits for a state change or until the timer expires, processes any
     * resulting event and exits once disconnected.
     * 
     */
    void stateWaiter()
    {
        RDDI_Event event = null;

        // An interrupt only restarts the wait. The thread exits only when
        // waitForStateChangeTimeout reports disconnection with null.
        while (true)
        {
			try {
				// Loop whilst connected
				while( (event = waitForStateChangeTimeout()) != null)
					processEvent(event);
				return;
			} catch (InterruptedException e) {
				// restart waiting
			}
        }
    }
    
    /**
     * Waiter algorithm for timed event forwarding.
     * <p>
     * The waiter strategy is:
     * 
     * <ol>
     * <li>Wait for a state change, using the timeout for the current
     * consistency state (no timeout means wait until notified)
     * <li>If the timeout expires without a state change, handle it according
     * to the current consistency state
     * </ol>
     * 
     * @return an event to forward, or null once disconnected.
     * 
     * @throws InterruptedException 
     */
    private synchronized RDDI_Event waitForStateChangeTimeout() throws InterruptedException
    {
        RDDI_Event event = null;
        
        // Loop whilst connected and not found a global state to report
        while (m_connected && event == null)
        {
        	// Loops until a timeout produces an event or the connection closes. CONSISTENT and
        	// INCONSISTENT map to 0 and are only left through a notify from handleExecStateEvent
        	// or from closeConn.
        	int timeout = getTimeoutForState(m_consistencyState);

        	// Wait for connection or a state change
        	if (timeout == 0)
        	{
        		// For a zero timeout we wait forever without trying
        		// to calculate the current timeout.
        		wait();
        		continue;
        	}
        	// The deadline is fixed when the wait starts. Wakeups that do not change the state,
        	// and spurious wakeups, then only wait out the remaining time instead of starting a
        	// new full period.
        	long deadline = System.currentTimeMillis() + timeout;
        	ConsistencyState origState = m_consistencyState;
        	// The inner wait ends on disconnection, or on any change of state, whether made by the
        	// event thread or by handleTimeout. The outer loop then recomputes the timeout for the
        	// new state.
        	while (m_connected && m_consistencyState == origState) 
         	{            			
        		long timeLeft = deadline - System.currentTimeMillis();
        		if (timeLeft <= 0)
        		{
        			// handleTimeout always moves the state on (to FORWARDING_EVENTS or
        			// INCONSISTENT), so this inner loop never calls it twice for the same
        			// deadline.
        			event = handleTimeout();
        		}
    			else
    			{
    				// wait releases the monitor, which lets handleExecStateEvent run and notify
    				// while this thread is blocked.
    				wait(timeLeft);
    			}
        	}
        }
        // null only when disconnected. That ends stateWaiter and the thread.
        if (event == null)
        	m_stateWaiterThread = null;
        return event;
    }
    
    protected void setConsistencyState(ConsistencyState state)
    {
    	m_consistencyState = state;
    	if (m_log.isDebugEnabled())
    	{
    		m_log.debug("System state is now " + state.toString());
    	}
    }
    
    /**
     * Return the consistency state.
     * @return the current consistency state of the device.
     */
    protected ConsistencyState getConsistencyState() {
    	return m_consistencyState;
    }
    
    private int getTimeoutForState(ConsistencyState state)
    {
    	// 0 is the value for CONSISTENT and INCONSISTENT. The waiter treats 0 as waiting until
    	// notified.
    	int timeout = 0;
    	
        switch (state) {
        case CONNECTING:
        case PENDING_EVENTS:
        	timeout = m_stateEventTimeout;
        	break;
        case FORWARDING_EVENTS:
        	// The remaining part of the overall consistency budget. With the defaults of 500 and
        	// 2000 ms, UNKNOWN is first reported after 500 ms and INCONSISTENT is reached 1500 ms
        	// later, 2000 ms in total. If consistencyTimeout is below stateEventTimeout the value
        	// is negative, and the deadline is already past on the first check.
        	timeout = (m_consistencyTimeout - m_stateEventTimeout);
        	break;
        default:
        	break;
        }
        return timeout;
    }
    
    private RDDI_Event handleTimeout()
    {
		RDDI_Event event = null;
    	// CONNECTING and PENDING_EVENTS move to FORWARDING_EVENTS. FORWARDING_EVENTS moves to
    	// INCONSISTENT. Both cases report UNKNOWN with the last known state of each child.
    	switch (m_consistencyState) {
    	case CONNECTING:
    	case PENDING_EVENTS:
    		// Process timeout waiting for consistent states
    		// and forward an appropriate event.
    		event = processPendingEventTimeout();
    		break;
    	case FORWARDING_EVENTS:
   			event = processInconsistentState();
			break;
    	default:
    		break;
    	}
    	return event;
    }
    
    /**
     * Handle a timeout while waiting for consistent states by moving to the
     * forwarding state and reporting an unknown state.
     * 
     * @return an unknown state event to forward.
     */
    RDDI_Event processPendingEventTimeout()
    {
    	MP_RDDI_Event mpEvent = null;
    	RDDI_EVENT_TYPE state = RDDI_EVENT_TYPE.RDDI_PROC_STATE_UNKNOWN;
        // The state changes before the event is built, which lets the waiter's inner loop see a
        // new state and return the event. The event keeps eventsPending true because the
        // consistency timeout has yet to run.
        setConsistencyState(ConsistencyState.FORWARDING_EVENTS);
        mpEvent = createStateEvent(state);
        return mpEvent;
    }
    
    /**
     * Handle an inconsistent state by forwarding an appropriate unknown state.
     * 
     * @return an unknown state event to forward, with no further events pending.
     */
    protected RDDI_Event processInconsistentState()
    {
        setConsistencyState(ConsistencyState.INCONSISTENT);

        MP_RDDI_Event mpEvent = createStateEvent(RDDI_EVENT_TYPE.RDDI_PROC_STATE_UNKNOWN);
        // This is the last timed event for this disagreement, so clients are told not to wait for
        // more.
        mpEvent.setEventsPending(false);
        
        return mpEvent;
    }
    
    
    /**
     * Both values are in milliseconds and are not validated. They are read by the waiter on its
     * next timeout calculation.
     */
    void setEventTimeouts(int stateEventTimeout, int consistencyTimeout)
    {
    	m_stateEventTimeout = stateEventTimeout;
    	m_consistencyTimeout = consistencyTimeout;
    }
    

	protected synchronized void setDeviceState(RDDI_Event state)
	{
    	// Keyed by the child's device number, so a child only ever holds its latest reported
    	// state.
    	m_deviceStates.put( state.getDeviceNo(), state );
	}

	protected boolean isStopped(IDevice dev)
	{
		RDDI_Event state;
		boolean stopped = false;
		
		// A child with no recorded state is reported as not stopped.
		state = m_deviceStates.get(dev.getID());
		if (state != null)
			stopped = state.getEventType() == RDDI_EVENT_TYPE.RDDI_PROC_STATE_STOPPED;
		
		return stopped;
	}
	
    protected RDDI_Event createRunningEvent( final int devNo )
    {
        RDDI_Event rddiEvent = new RDDIEvent( );
        RDDI_RUNNING_EVENT_DETAILS runDetails = rddiEvent.getDetails( ).getRunning_details( );
        // The cause is stored as the enum ordinal, because the details hold an int.
        runDetails.setCause( RDDI_EVENT_STOP_CAUSE.RDDI_STOP_UNKNOWN.ordinal( ) ); 
        
        rddiEvent.setEventType( RDDI_EVENT_TYPE.RDDI_PROC_STATE_RUNNING );
        rddiEvent.setDeviceNo( devNo );
        return rddiEvent;
    }
    
    /**
     * The client's view of the core state, maintained by processing
     * RDDI events either for event forwarding or to maintain
     * a consistency state.
     * <p>
     * Maintained as a simple state machine following events that are
     * received and forwarded upwards.
     */
    protected enum ConsistencyState {
        /** Waiting for consistent state. */
        CONNECTING,
        /** Forwarding consistent states. */
        CONSISTENT,
        /** 
         * Events are suppressed for a short period of time - when new states 
         * are identified by the thread they must transition the state back
         * to this.
         */
        PENDING_EVENTS,
        /** No consistent states received from devices; forward best effort. */
        FORWARDING_EVENTS, 
        /** Consistency timeout expired; an unknown state has been reported. */
        INCONSISTENT
    }
	
	@Override
	public void	writeRegisterSequence(IRegisterWriteSequence seq) throws DTSLException
	{
		m_currentDevice.writeRegisterSequence(seq);			
	}

	@Override
    public void writeRegister(int reg, long value) throws DTSLException
    {
		m_currentDevice.writeRegister(reg, value);
    }
	
    @Override
    public void writeRegister(int reg, int value) throws DTSLException
    {
        m_currentDevice.writeRegister(reg, value);
    }

    
    @Override
	public long readRegisterAsLong(int reg) throws DTSLException
	{
		 return m_currentDevice.readRegisterAsLong(reg);
	}

    @Override
	public int readRegister(int reg) throws DTSLException
	{
		 return m_currentDevice.readRegister(reg);
	}

    
    
    @Override
	public void registerAddressFilter(IMemoryAccess filter)	throws DTSLException
	{
		// Address filters go to every child, not just the current one, so accesses through any
		// core are filtered.
		for(IDevice device : m_devices)
		{
			device.registerAddressFilter(filter);
		}
	}

	@Override
	public void registerAddressFilters(List<IMemoryAccess> filters) throws DTSLException
	{
		for(IDevice device : m_devices)
		{
			device.registerAddressFilters(filters);
		}		
	}    
	
	@Override
	public List<IAddressSpace> getAddressSpaces()
	{
		return m_currentDevice.getAddressSpaces();
	}

	/*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#transaction(byte[], byte[])
     */
	@Override
	public int transaction(byte[] in, byte[] out) throws DTSLException
	{
		return 0;
	}

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getCacheInfo()
     */
	@Override
	public ICacheInfo getCacheInfo()
	{
		return m_currentDevice.getCacheInfo();
	}
	
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.IDevice#getDeviceInfo()
     */
	@Override
	public IDeviceInfo getDeviceInfo()
	{
		return m_currentDevice.getDeviceInfo();
	}


}
