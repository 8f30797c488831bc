/*
 * Drives the trace start and stop lifecycle for an ordered list of trace devices, split into plain
 * components and trace sources (the source manager's sources that are trace devices). preStart
 * runs preTraceStart on the configuration, then on components, then on sources, recording each
 * device that succeeds. startSources connects any unconnected devices, starts components and then
 * sources, and runs postTraceStart on the devices it started. stopSources, stopComponents and
 * postStop walk those recorded lists in reverse, so each step is undone only on devices that
 * completed it. The stop methods read lists set by the start methods and skip any that are still
 * null.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.TraceSourceManager;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages a collection of trace components.
 */
public class TraceComponentManager {
	
	/**
	 * Full device order set by setTraceComponentOrder; it may include sources, which
	 * getComponentStartSequence filters out.
	 */
	private List<ITraceDevice> m_TraceComponents = new ArrayList<ITraceDevice>();
	private final IConfiguration m_Configuration;
	private final ITraceCapture m_Parent;
	private final TraceSourceManager m_SourceManager;
	
	// Trace devices that completed preTraceStart(), in start order; postStop()
	// calls postTraceStop() on them in reverse order.
	private List<ITraceDevice> m_PrestartedSources;		
	/**
	 * Sources whose traceStart returned, in start order; null until startSources runs, which
	 * stopSources checks.
	 */
	private List<ITraceDevice> m_StartedSources;		
	/**
	 * Components that completed preTraceStart; reset by each preStart and walked in reverse by
	 * postStop.
	 */
	private List<ITraceDevice> m_PrestartedComponents;
	/**
	 * Components whose traceStart returned; also what getStartedTraceDevices hands out.
	 */
	private List<ITraceDevice> m_StartedComponents;		
	
	public TraceComponentManager(IConfiguration configuration, ITraceCapture parent, TraceSourceManager sourceManager)
	{
		m_Configuration = configuration;
		m_Parent = parent;
		m_SourceManager = sourceManager;
	}


	synchronized
	public void setTraceComponentOrder(List<ITraceDevice> devices)
	{
		// Copy before clearing, so passing the manager's own list (as returned by
		// getTraceComponentsInOrder) is not emptied by the clear.
		List<ITraceDevice> copy = new ArrayList<ITraceDevice>(devices);
		m_TraceComponents.clear();
		m_TraceComponents.addAll(copy);
	}


	synchronized
	public List<ITraceDevice> getTraceComponentsInOrder()
	{
		// Returns the live list, not a copy; changes made through it alter the start order.
		return m_TraceComponents;
	}


	/**
	 * Each remove() deletes one occurrence and returns true while one was found, so the loop drops
	 * every duplicate of dev.
	 */
	synchronized 
	public void removeTraceDevice(ITraceDevice dev) {
		while (m_TraceComponents.remove(dev));
	}
	

	protected void preStart() throws DTSLException
	{
		// Fresh lists on each run, so a rollback only undoes this attempt's successes.
		m_PrestartedSources = new ArrayList<ITraceDevice>();
		m_PrestartedComponents = new ArrayList<ITraceDevice>();
		
		try {
			m_Configuration.preTraceStart(m_Parent);
			
			// A device is recorded only after its preTraceStart returns, so one that throws gets
			// no postTraceStop.
			for (ITraceDevice comp : getComponentStartSequence()) {
				comp.preTraceStart(m_Parent);
				m_PrestartedComponents.add(comp);
			}
			
			for (ITraceDevice comp : getSourceStartSequence()) {
				comp.preTraceStart(m_Parent);
				m_PrestartedSources.add(comp);
			}
		} catch (DTSLException e) {
			// Rolls back the devices already prestarted; a failure during rollback is dropped so
			// the original exception is the one rethrown.
			try {
				postStop();
			} catch (DTSLException e1) {
				
			}
			throw e;
		}
	}


	protected void startSources() throws DTSLException
	{
		m_Configuration.traceStart(m_Parent);

		m_StartedSources = new ArrayList<ITraceDevice>();
		m_StartedComponents = new ArrayList<ITraceDevice>();		

		//check device is connected:	
		List<ITraceDevice> compStartSequence = new ArrayList<ITraceDevice>();
		compStartSequence.addAll(getComponentStartSequence());		
		compStartSequence.addAll(getSourceStartSequence());		
		// Components and sources are checked together, so all are connected before the first
		// traceStart.
		checkConnection(compStartSequence);
		
		//first start components	
		SysControlRegisterWrapper.forEachDeviceOfCluster(getComponentStartSequence(), new SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice>() {
			public void call(ITraceDevice comp) throws DTSLException { 
				comp.traceStart(m_Parent);
				// Added only after traceStart returns, so stopComponents never stops a device
				// whose start threw.
				m_StartedComponents.add(comp);
			}
		});
						
		//now start sources
		SysControlRegisterWrapper.forEachDeviceOfCluster(getSourceStartSequence(), new SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice>() {
			public void call(ITraceDevice comp) throws DTSLException { 
				comp.traceStart(m_Parent);
				m_StartedSources.add(comp);
			}
		});
		

		// Reached only after both start loops return; postTraceStart then goes to components
		// before sources.
		m_Configuration.postTraceStart(m_Parent); 

		// postTraceStart -- components then sources
		SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice> postStart = new SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice>() {
			public void call(ITraceDevice comp) throws DTSLException { 
				comp.postTraceStart(m_Parent);
			}
		};
		
		SysControlRegisterWrapper.forEachDeviceOfCluster(m_StartedComponents, postStart);
		SysControlRegisterWrapper.forEachDeviceOfCluster(m_StartedSources, postStart);
	}


	private void checkConnection(List<ITraceDevice> compStartSequence) throws DTSLException
	{
		for (ITraceDevice traceDev : compStartSequence)
		{
			// Devices that are not IDeviceConnection are skipped; already connected ones are left
			// as they are.
			if (traceDev instanceof IDeviceConnection) {
				IDeviceConnection device = (IDeviceConnection)traceDev;
				if (!device.isConnected()) {
					device.connect();
					device.postConnect();
				}
			}
		}
	}


	protected void stopSources() throws DTSLException
	{
		// Every started source gets preTraceStop, newest first, before any source gets traceStop.
		if (m_StartedSources!=null) {
			// preTraceStop -- sources then components
			SysControlRegisterWrapper.forEachDeviceOfCluster(reverseList(m_StartedSources), new SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice>() {
				public void call(ITraceDevice comp) throws DTSLException { 
					comp.preTraceStop(m_Parent);
				}
			}, true);
			
			SysControlRegisterWrapper.forEachDeviceOfCluster(reverseList(m_StartedSources), new SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice>() { 
				public void call(ITraceDevice comp) throws DTSLException { 
					comp.traceStop(m_Parent);
				}
			}, true);
		
		}
	}


	protected void stopComponents() throws DTSLException
	{
		if (m_StartedComponents!=null) {
			SysControlRegisterWrapper.forEachDeviceOfCluster(reverseList(m_StartedComponents), new SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice>() {
				public void call(ITraceDevice comp) throws DTSLException {
					comp.preTraceStop(m_Parent);
				}
			});
		}

		// The configuration's preTraceStop falls between the components' preTraceStop and
		// traceStop; its traceStop comes last.
		m_Configuration.preTraceStop(m_Parent);
		
		if (m_StartedComponents!=null) {
			SysControlRegisterWrapper.forEachDeviceOfCluster(reverseList(m_StartedComponents), new SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice>() {
				public void call(ITraceDevice comp) throws DTSLException {
					comp.traceStop(m_Parent);
				}
			});
		}
		
		m_Configuration.traceStop(m_Parent);
	}


	protected void postStop() throws DTSLException
	{
		SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice> postStop = new SysControlRegisterWrapper.PerDeviceFunc<ITraceDevice>() {
			public void call(ITraceDevice comp) throws DTSLException { 
				comp.postTraceStop(m_Parent);
			}
		};

		// Order is components reversed, then sources reversed, then the configuration; null lists
		// are skipped.
		if (m_PrestartedComponents!=null)
			SysControlRegisterWrapper.forEachDeviceOfCluster(reverseList(m_PrestartedComponents), postStop);
		
		if (m_PrestartedSources!=null)  		
			SysControlRegisterWrapper.forEachDeviceOfCluster(reverseList(m_PrestartedSources), postStop);
		
		m_Configuration.postTraceStop(m_Parent);
	}


	private List<ITraceDevice> getComponentStartSequence()
	{
		// remove from this list any sources in the topology, they will be handled separately.    
		List<ITraceDevice> startSequence = new ArrayList<ITraceDevice>();

		for (ITraceDevice comp: m_TraceComponents) {		
			// Membership uses contains, so any device the source manager lists is left to
			// getSourceStartSequence.
			if (!m_SourceManager.getTraceSources().contains(comp)) {
				startSequence.add(comp);
			}
		}
		return startSequence;
	}


	/**
	 * Returns the trace sources that are trace devices, in trace source manager order.
	 *
	 * @return list of trace sources
	 */
	private List<ITraceDevice> getSourceStartSequence()
	{
		List<ITraceDevice> startSequence = new ArrayList<ITraceDevice>();
		for (ITraceSource source: m_SourceManager.getTraceSources()) {		
			// Sources that are not ITraceDevice take no part in start or stop.
			if (source instanceof ITraceDevice) {
				ITraceDevice traceDev = (ITraceDevice)source;
				startSequence.add(traceDev);
			}
		}	
		return startSequence;
	}
	
	
	/**
	 * Returns the trace components that have been started.
	 * @return The list of started trace components.
	 */
	protected List<ITraceDevice> getStartedTraceDevices()
	{
		// Empty before startSources has run.
		if (m_StartedComponents==null) {
			return Collections.emptyList();
		}
		else {
			return m_StartedComponents;
		}
	}

	
	/**
	 * Returns a reversed copy of the supplied list, or an empty list for null.
	 */
	private static <T> List<T> reverseList(List<T> src) {
		if (src==null) {
			return Collections.emptyList();
		} 
		else {		
			// Reversing a copy keeps the recorded lists in start order for the later stop steps.
			ArrayList<T> dest = new ArrayList<T>(src);
			Collections.reverse(dest);
			return dest;
		}
	}
}
