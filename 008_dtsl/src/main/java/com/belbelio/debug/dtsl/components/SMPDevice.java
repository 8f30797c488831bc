/*
 * Groups a set of core sub-devices into one abstract multi-core device that registers itself with
 * the configuration and, on connection, adds its cores as a named cluster to the debug interface's
 * cluster description string when the system capabilities allow it. Breakpoint requests go to
 * three helper objects built around this device, and run control goes through the abstract
 * startCores and stopCores using optional custom start and stop orderings. Child device events
 * pass through handleChildDeviceEvent, which maps breakpoint IDs in stop events back to helper IDs
 * and, once a core stops after connecting and the group is no longer consistent, stops the rest.
 * The cluster flag and ID set by openConn are what closeConn and the failure path use to remove
 * the cluster entry again.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.rddi.RDDI_EVENT_DETAILS;
import com.belbelio.rddi.RDDI_EVENT_STOP_CAUSE;
import com.belbelio.rddi.RDDI_EVENT_TYPE;
import com.belbelio.rddi.RDDI_Event;
import com.belbelio.rddi.RDDI_HWBRK_ATYPE;
import com.belbelio.rddi.RDDI_HWBRK_DTYPE;
import com.belbelio.rddi.RDDI_HWBRK_TYPE;
import com.belbelio.rddi.RDDI_STOP_EVENT_DETAILS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An SMP device that controls a set of core components.
 * 
 */
@SuppressWarnings("javadoc")
public abstract class SMPDevice extends AbstractMPDevice
{
	private static Log s_log = LogFactory.getLog(SMPDevice.class);

	/**
	 * Config key read and written whole by both cluster methods; its value is a ';'-separated list
	 * of entries of the form name:id,id,.
	 */
	private static final String CLUSTER_DESCRIPTION = "ClusterDescription";  //$NON-NLS-1$

	private SMPHardwareBreakpoints hwBreakpoints = new SMPHardwareBreakpoints(this);
	private SMPSoftwareBreakpoints swBreakpoints = new SMPSoftwareBreakpoints(this);
	private SMPProcBreakpoints procBreakpoints = new SMPProcBreakpoints(this);

	/**
	 * May be null, in which case the constructors skip registering the device.
	 */
	final IConfiguration m_configuration;

	/**
	 * True only when enableSMPMode added this device's cluster entry; both the openConn failure
	 * path and closeConn check it before removing the entry.
	 */
	boolean m_HasSMPClusterConfig;
	/**
	 * Name under which this device's entry was written, either getName() or getName() with "_n"
	 * appended when that name was already taken; deconfigureSMPCluster matches entries on it.
	 */
	String m_ClusterID;

	public SMPDevice(IConfiguration configuration, String Name, Collection<?> SubDevices) throws DTSLException
	{
		super(Name, SubDevices);
		m_configuration = configuration;
		if (m_configuration != null)
		{
			m_configuration.addDevice(this);
		}
	}

	/**
	 * Same as the other constructor except that an explicit ID is passed to the superclass.
	 */
	@Deprecated
	public SMPDevice(IConfiguration configuration, String Name, int ID, Collection<?> SubDevices) throws DTSLException
	{
		super(Name, ID, SubDevices);
		m_configuration = configuration;
		if (m_configuration != null)
		{
			m_configuration.addDevice(this);
		}
	}	

	@Override
	public void openConn(int[] pId, int[] pVersion, StringBuilder pMessage) throws DTSLException
	{
		if (isConnected())
		{
			throw new DTSLException(Messages.ALREADY_CONNECTED.format(getName()));
		}
		// Listening starts before the connection so that events raised while connecting are
		// received. On failure both steps are undone in reverse order and the error is logged as a
		// warning, then rethrown.
		startListeningToEvents();
		try
		{
			// The flag is stored before super.openConn runs so that, if connecting the sub-devices
			// fails, the catch block knows whether a cluster entry has to be removed.
			m_HasSMPClusterConfig = enableSMPMode();
			super.openConn(pId, pVersion, pMessage);
		}
		catch (DTSLException e)
		{
			if (m_HasSMPClusterConfig)
			{
				disableSMPMode();
			}
			try
			{
				// A failure here is swallowed so that the original connection error is the one
				// logged and rethrown.
				stopListeningToEvents();
			}
			catch (DTSLException dtslException)
			{
				// ignored
			}
			s_log.warn(e.getFormattedMessage());
			throw e;
		}
	}

	@Override
	public void closeConn() throws DTSLException
	{
		// Teardown runs in reverse of openConn: sub-devices are disconnected first, then the
		// cluster entry is removed, then event listening stops.
		super.closeConn();
		if (m_HasSMPClusterConfig)
		{
			disableSMPMode();
		}
		stopListeningToEvents();
	}

	/**
	 * For messages "a" and "b" this returns "SMP device connected to: a b ", which keeps a
	 * trailing space.
	 */
	@Override
	protected String generateConnectMessage(Iterable<String> deviceConnectMessages)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SMP device connected to: "); //$NON-NLS-1$

		for (String message : deviceConnectMessages)
		{
			builder.append(message + " ");//$NON-NLS-1$
		}

		return builder.toString();
	}

	/**
	 * Returns true only when the capability check passes and the cluster entry was written. A
	 * NativeException with code 104 is swallowed and the result is false; any other native error
	 * reaches openConn.
	 */
	protected boolean enableSMPMode() throws DTSLException
	{
		boolean smpEnabled = false;
		try
		{
			if (checkSMPCapabilities())
			{
				configureSMPCluster();
				smpEnabled = true;
			}
		}
		catch (NativeException e)
		{
			if (e.getRDDIErrorCode() != 104)    // this error code can be ignored
			{
				throw e;
			}
		}
		return smpEnabled;
	}

	/**
	 * Never throws: native errors other than 104 are logged as warnings, and other DTSL errors are
	 * dropped silently.
	 */
	protected void disableSMPMode()
	{
		try
		{
			deconfigureSMPCluster();
		}
		catch (NativeException e)
		{
			if (e.getRDDIErrorCode() != 104)    // this error code can be ignored
			{
				s_log.warn(Messages.FAILED_TO_DISABLE_SMPMODE.format(getName()), e);
			}
		}
		catch (DTSLException e)
		{
			// ignored
		}
	}

	/**
	 * Reads device 0's system capability block into up to four words. SMP is reported only if at
	 * least one word came back and bit 0x10 of the first word is set; any DTSL or RDDI error
	 * yields false.
	 */
	private boolean checkSMPCapabilities()
	{

		boolean hasSMP = false;
		try
		{
			IDebug debug = m_configuration.getDebug();
			int[] capData = new int[4];
			int[] capDataUsed = new int[1];
			debug.getCapabilities(0, RDDI_CAP_ID.RDDI_CAP_SYS, capData, capDataUsed);
			if (((capDataUsed[0] > 0) && ((capData[0] & 0x10) != 0)))
				hasSMP = true;
		}
		catch (DTSLException e)
		{
		}
		catch (RDDIException e)
		{
		}
		return hasSMP;

	}

	/**
	 * Example: name "Cluster", sub-device IDs 4 and 5, current description
	 * "Cluster:1,2,;Cluster_1:3,". Both names are taken, so m_ClusterID becomes "Cluster_2".
	 * Because the text ends in ',' a ';' is added, and the value written back is
	 * "...;Cluster_2:4,5,".
	 */
	private void configureSMPCluster() throws DTSLException
	{
		try
		{
			IDebug debug = m_configuration.getDebug();
			StringBuilder clusterDesc = new StringBuilder(256);
			debug.getConfig(0, CLUSTER_DESCRIPTION, clusterDesc);

			// Is device name unique?
			int qualifier = 0;
			Set<String> existingNames = getExistingClusterNames(clusterDesc.toString());
			m_ClusterID = getName();
			while (existingNames.contains(m_ClusterID))
			{
				m_ClusterID = getName() + "_" + ++qualifier;
			}

			// Now add cluster device to the cluster description
			if ((clusterDesc.length() > 0) && (clusterDesc.charAt(clusterDesc.length() - 1) != ';'))
				clusterDesc.append(';');

			clusterDesc.append(m_ClusterID);
			clusterDesc.append(':');

			for (IDevice dev : getSubDevices())
			{
				clusterDesc.append(dev.getID());
				clusterDesc.append(',');
			}

			debug.setConfig(0, CLUSTER_DESCRIPTION, clusterDesc.toString());
		}
		catch (RDDIException e)
		{
			// RDDI errors are wrapped as NativeException so that enableSMPMode can inspect the
			// error code.
			throw new NativeException(e);
		}
	}

	/**
	 * Takes the text before the first ':' of each ';'-separated segment. Segments with no ':' are
	 * skipped, so an empty description gives an empty set. String.split drops trailing empty
	 * parts, so an entry such as "A:" that has no IDs also splits into one part and its name is
	 * not collected.
	 */
	Set<String> getExistingClusterNames(String desc)
	{
		String[] clusters = desc.split(";");  //$NON-NLS-1$
		Set<String> names = new HashSet<String>(clusters.length);
		for (String cluster : clusters)
		{
			String[] clusterParts = cluster.split(":");  //$NON-NLS-1$
			if (clusterParts.length < 2)
				continue;

			String name = clusterParts[0];
			names.add(name);
		}
		return names;
	}

	/**
	 * Rebuilds the description from every entry whose name differs from m_ClusterID, joined by ';'
	 * without a trailing one. Example: "A:1,;Cluster_2:4,5," with m_ClusterID "Cluster_2" is
	 * written back as "A:1,". Segments that split into fewer than two parts are dropped as well.
	 */
	private void deconfigureSMPCluster() throws DTSLException
	{
		try
		{
			IDebug debug = m_configuration.getDebug();
			StringBuilder clusterDesc = new StringBuilder(256);
			debug.getConfig(0, CLUSTER_DESCRIPTION, clusterDesc);

			String[] clusters = clusterDesc.toString().split(";");  //$NON-NLS-1$
			clusterDesc = new StringBuilder();
			for (String cluster : clusters)
			{
				String[] clusterParts = cluster.split(":");  //$NON-NLS-1$
				if (clusterParts.length < 2)
					continue;

				String name = clusterParts[0];
				if (!name.equals(m_ClusterID))
				{
					if (clusterDesc.length() > 0)
						clusterDesc.append(';');
					clusterDesc.append(cluster);
				}
			}

			String newDesc = clusterDesc.toString();
			debug.setConfig(0, CLUSTER_DESCRIPTION, newDesc);
		}
		catch (RDDIException e)
		{
			throw new NativeException(e);
		}
	}

	/**
	 * The same list goes to each sub-device in order; the first failure ends the loop, and the
	 * devices already updated keep the new list.
	 */
	@Override
	public void regSetList(int listNo, int[] pRegisterList, int registerListLen) throws DTSLException
	{
		for (IDevice d : getSubDevices())
		{
			d.regSetList(listNo, pRegisterList, registerListLen);
		}
	}

	@Override
	public int setSWBreak(long page, long addr, int flags) throws DTSLException
	{
		return swBreakpoints.set(page, addr, flags);
	}

	@Override
	public void clearSWBreak(int breakpointID) throws DTSLException
	{
		swBreakpoints.clear(breakpointID);
	}

	@Override
	public int setHWBreak(RDDI_HWBRK_TYPE breakpointType, RDDI_HWBRK_ATYPE addressMatch,  //
			long page, long addr, long addr2, int count,  //
			int thenHandle,  //
			RDDI_HWBRK_DTYPE dataMatch, long data, long data2, long input, long output, int flags, Collection<Integer> list) //
			throws DTSLException
	{
		return hwBreakpoints.set(breakpointType, addressMatch, page, addr, addr2, count, thenHandle, dataMatch, data, data2, input, output, flags, list);
	}

	@Override
	public void clearHWBreak(int breakpointID) throws DTSLException
	{
		hwBreakpoints.clear(breakpointID);
	}

	/**
	 * Pass counts are not offered at the group level, so this method and resetHWBreakPassCount
	 * always throw.
	 */
	@Override
	public void getHWBreakPassCount(int breakpointID, int[] pCount) throws DTSLException
	{
		throw new DTSLException(Messages.PASS_COUNT_NOT_SUPPORTED);
	}

	@Override
	public void resetHWBreakPassCount(int breakpointID) throws DTSLException
	{
		throw new DTSLException(Messages.PASS_COUNT_NOT_SUPPORTED);
	}

	@Override
	public String[] listProcBreaks() throws DTSLException
	{
		return procBreakpoints.list();
	}

	@Override
	public void setProcBreak(String breakID) throws DTSLException
	{
		procBreakpoints.set(breakID);
	}

	@Override
	public void clearProcBreak(String breakID) throws DTSLException
	{
		procBreakpoints.clear(breakID);
	}

	@Override
	public void getProcBreakDetail(String pBreakID, int[] pEnabled, StringBuilder pName, StringBuilder pDescription) throws DTSLException
	{
		procBreakpoints.getDetail(pBreakID, pEnabled, pName, pDescription);
	}

	/**
	 * Type 1 clears software breakpoints, 2 hardware, 4 processor-level, and 7 (1|2|4) all three;
	 * any other value, including combinations such as 3, does nothing.
	 */
	@Override
	public void clearAllBreaks(int type) throws DTSLException
	{
		switch (type)
		{
			case 1:
				swBreakpoints.clearAll();
				break;
			case 2:
				hwBreakpoints.clearAll();
				break;
			case 4:
				procBreakpoints.clearAll();
				break;
			case 7:
				hwBreakpoints.clearAll();
				swBreakpoints.clearAll();
				procBreakpoints.clearAll();
				break;
			default:
				break;
		}
	}

	/**
	 * Synchronized on this device, the same monitor that guards the sequence accessors and the
	 * stop handling in handleChildDeviceEvent.
	 */
	@Override
	public synchronized void go() throws DTSLException
	{
		// Start all stopped cores together to try to maintain consistency
		startCores(getStoppedCores());
	}

	@Override
	public synchronized void stop() throws DTSLException
	{
		stopCores();
	}

	/**
	 * Null means the sub-device list order is used, and setting null restores it. A list passed to
	 * a setter is stored as given.
	 */
	private List<IDevice> startSequence = null; // Use subDevices by default
	private List<IDevice> stopSequence = null; // Use subDevices by default

	public synchronized List<IDevice> getDeviceStartSequence()
	{
		if (startSequence == null)
			return getSubDevices();
		else
			return startSequence;
	}

	public synchronized void setDeviceStartSequence(List<IDevice> devices)
	{
		startSequence = devices;
	}

	public synchronized List<IDevice> getDeviceStopSequence()
	{
		if (stopSequence == null)
			return getSubDevices();
		else
			return stopSequence;
	}

	public synchronized void setDeviceStopSequence(List<IDevice> devices)
	{
		stopSequence = devices;
	}

	/**
	 * Receives only the stopped cores, in start-sequence order.
	 */
	protected abstract void startCores(List<IDevice> stoppedCores) throws DTSLException;

	protected abstract void stopCores() throws DTSLException;

	/**
	 * Filters the start sequence (custom or sub-device order) by isStopped and keeps its order, so
	 * running cores are left out.
	 */
	protected List<IDevice> getStoppedCores()
	{
		List<IDevice> stoppedDevices = new ArrayList<IDevice>();
		for (IDevice dev : getDeviceStartSequence())
		{
			if (isStopped(dev))
			{
				stoppedDevices.add(dev);
			}
		}
		return stoppedDevices;
	}

	/**
	 * True for the running, stopped and unknown processor states and for a failed stop; every
	 * other type gives false.
	 */
	protected static boolean isRunControlEventType(RDDI_EVENT_TYPE type)
	{
		switch (type)
		{
		case RDDI_PROC_STATE_RUNNING:
		case RDDI_PROC_STATE_STOPPED:
		case RDDI_PROC_STATE_UNKNOWN:
		case RDDI_STOP_FAILED:
			return true;

		default:
			return false;
		}

	}

	/**
	 * Breakpoint IDs in a stop event are remapped before the superclass sees it. allowStop is read
	 * before super.handleChildDeviceEvent runs, so the state at the event's arrival decides
	 * whether a stop may start the others. The remaining cores are stopped only for a stop event,
	 * outside connecting, once the state is no longer consistent, and errors from that stop are
	 * swallowed.
	 */
	@Override
	protected RDDI_Event handleChildDeviceEvent(RDDI_Event event)
	{
		if (s_log.isDebugEnabled())
		{
			s_log.debug("Event " + event.getEventType().toString() + " for " + event.getDeviceNo());  //$NON-NLS-1$/$NON-NLS-2$
		}

		boolean isStopEvent = event.getEventType() == RDDI_EVENT_TYPE.RDDI_PROC_STATE_STOPPED;
		if(isStopEvent)
		{
			remapBreakpointIDs(event);
		}
		
		boolean allowStop = (getConsistencyState() != ConsistencyState.CONNECTING);

		event = super.handleChildDeviceEvent(event);

		synchronized (SMPDevice.this)
		{
			// --- Stop the other CPUs if the state is no longer consistent
			if (allowStop && (getConsistencyState() != ConsistencyState.CONSISTENT))
			{
				// If one CPU stops, we really want to stop the rest
				// but it has to be done asynchronously from an
				// event handler.
				if (isStopEvent)
				{
					try
					{
						if (s_log.isDebugEnabled())
						{
							s_log.debug(getName() + " stopping other devices");  //$NON-NLS-1$
						}
						asyncStopCores();
					}
					catch (DTSLException e)
					{
						// ignored
					}
				}
			}
		}

		return event;
	}

	/**
	 * By default stops the cores directly on the calling event thread; subclasses can override it
	 * to stop them some other way.
	 */
	protected void asyncStopCores() throws DTSLException
	{
		stopCores();
	}

	/**
	 * Changes the event in place and only when both detail objects are present. Hardware
	 * breakpoint and both watchpoint causes go to the hardware mapping, a software breakpoint goes
	 * to the software mapping, and other causes are left as they are.
	 */
	void remapBreakpointIDs(RDDI_Event event)
	{
		RDDI_EVENT_DETAILS details = event.getDetails();
		if(details!=null)
		{
			RDDI_STOP_EVENT_DETAILS stopDetails = details.getStop_details();
			if(stopDetails!=null)
			{
				RDDI_EVENT_STOP_CAUSE cause = RDDI_EVENT_STOP_CAUSE.swigToEnum((int) stopDetails.getCause());
				switch(cause)
				{
				case RDDI_STOP_HWBRK:
				case RDDI_STOP_WP_SYNC:
				case RDDI_STOP_WP_ASYNC:
					remapHWBreakpoint(event.getDeviceNo(), cause, stopDetails);
					break;
				
				case RDDI_STOP_SWBRK:
					remapSWBreakpoint(event.getDeviceNo(), stopDetails);
					break;
					
				default:
				}
			}
		}
	}
	
	/**
	 * The device-level ID is mapped through the hardware helper using the device number. When
	 * there is no match (-1), the cause becomes the matching _ANY variant, stored as its ordinal.
	 * Example: a synchronous watchpoint stop with an unknown ID becomes RDDI_STOP_WP_SYNC_ANY with
	 * detail -1.
	 */
	void remapHWBreakpoint(int deviceNo, RDDI_EVENT_STOP_CAUSE cause, RDDI_STOP_EVENT_DETAILS stopDetails)
	{
		long detail = stopDetails.getDetail();
		detail = hwBreakpoints.mapFromDeviceID(deviceNo, (int)detail);

		if(detail == -1)
		{
			switch(cause)
			{
			case RDDI_STOP_HWBRK:
				stopDetails.setCause(RDDI_EVENT_STOP_CAUSE.RDDI_STOP_HWBRK_ANY.ordinal());				
				break;
			case RDDI_STOP_WP_SYNC:
				stopDetails.setCause(RDDI_EVENT_STOP_CAUSE.RDDI_STOP_WP_SYNC_ANY.ordinal());
				break;
			case RDDI_STOP_WP_ASYNC:
				stopDetails.setCause(RDDI_EVENT_STOP_CAUSE.RDDI_STOP_WP_ASYNC_ANY.ordinal());
				break;
				
			default:
			}
			// remapping failed, report no specific breakpoint
			detail = -1;
		}
		
		stopDetails.setDetail(detail);
	}

	/**
	 * The software mapping uses only the ID, not the device number, and the detail is written back
	 * only when the mapped value differs.
	 */
	void remapSWBreakpoint(int deviceNo, RDDI_STOP_EVENT_DETAILS stopDetails)
	{
		long detail = stopDetails.getDetail();
		long remappedDetail = swBreakpoints.mapFromDeviceID((int)detail);
		if(remappedDetail!=detail)
		{
			stopDetails.setDetail(remappedDetail);
		}	
	}

}
