/*
 * Turns the thread IDs reported by an RDDI device into execution contexts, and reads or sets the
 * device's current thread. The base class lists the threads, tracks the last thread it selected
 * and holds one shared "unknown" context that it builds once from a fixed sentinel ID. The two
 * nested subclasses decide how a numeric ID becomes a context and which context an RDDI event
 * belongs to. Every device call in this class runs while holding the lock on m_device.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.ICluster;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.targetaccess.gdbserver.SentinelExecutionContext;
import com.belbelio.rddi.RDDI_Event;
import com.belbelio.rddi.RDDI_STOP_EVENT_DETAILS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class RDDIExecutionContextSupport implements IRealExecutionContextSupport {

    /**
     * Sentinel ID for the shared unknown context; setCurrentExecutionContext ignores any context
     * with this ID, so it is never sent to the device.
     */
    private static long s_nullContextId = -73;
    /**
     * Built once in the constructor and returned by defaultUnknownOrRunningContext, so every
     * caller gets the same instance.
     */
    private final IExecutionContext m_unknownThread;
    
    //The error handler to use when RDDI calls go wrong.
    protected IRDDIErrorHandler m_errorHandler;
    
    //The RDDI device we're wrapping
    protected final IDevice m_device;
    
    /**
     * The context last passed successfully to the device, so that selecting the same context again
     * makes no device call.
     */
    private IExecutionContext m_lastThread;
    
    //The logger
    private static Log m_log = LogFactory.getLog(ExecutionControl.class);
    
    public static class MPRDDIExecutionContextSupport extends RDDIExecutionContextSupport 
    {
    	private final IExecutionContextSupport.ExecutionMode m_mode;
    	
    	public MPRDDIExecutionContextSupport(IDevice device, IRDDIErrorHandler errorHandler)
    	{
    		super(device, errorHandler);
    		
    		// The mode is fixed at construction: a device with sub-devices runs in ALL_CONTEXTS
    		// mode, and one without runs in CURRENT_CONTEXT_ONLY mode.
    		if (!device.getSubDevices().isEmpty())
    		{
    			m_mode = IExecutionContextSupport.ExecutionMode.ALL_CONTEXTS;
    		}
    		else
    		{
    			m_mode = IExecutionContextSupport.ExecutionMode.CURRENT_CONTEXT_ONLY;
    		}
    	}
    	
        /**
         * Builds one cluster entry for each device cluster, named after it; a cluster whose
         * listing throws DebugException is left out of the result.
         */
        public List<IExecutionContextCluster> listAllClusters()
        {
            List<ICluster> deviceClusters = m_device.getClusters();
            if (deviceClusters == null || deviceClusters.size() == 0)
            {
                return Collections.emptyList();
            }
            else
            {
                List<IExecutionContextCluster> execClusters = new ArrayList<IExecutionContextCluster>();
                for (ICluster cluster : deviceClusters)
                {
                    ExecutionContextCluster ecc = new ExecutionContextCluster(cluster.getName());
                    try {
                        ecc.add(listExecutionContexts(cluster));
                        execClusters.add(ecc);
                    } catch (DebugException e) {
                        // ignore
                    }
                }
                return execClusters;
            }
        }

    	@Override
    	protected IExecutionContext constructContext(long id)
    	{
            IExecutionContext context = null;
            
        	List<IDevice> subCores = m_device.getSubDevices();
    		// The ID is used as an index into the sub-device list. With two sub-devices, ID 1
    		// binds the second one, while ID 5 or the sentinel -73 falls through to a context with
    		// no sub-device.
    		if (!subCores.isEmpty() && (id >= 0) && (id < subCores.size()))
    		{
    		    context = new MPThreadExecutionContext(id, m_device, subCores.get((int) id));
    		}

    		if (context == null)
    		{
    		    // The default for running or unknown processor in an MP system.
    		    context = new MPThreadExecutionContext(id, m_device);
    		}
    		
    		return context;
    	}
    	
        @Override
		public IExecutionContextSupport.ExecutionMode getExecutionMode() throws DebugException
        {
        	return m_mode;
        }
		
		@Override
		public IExecutionContext getRDDIEventContext(RDDI_Event event)
		{
			List<IDevice> subCores = m_device.getSubDevices();
			if (!subCores.isEmpty())
			{
				// Matches the event's device number against each sub-device ID, but builds the
				// context from the list index. For sub-devices with IDs 4 and 7, an event from
				// device 7 gives constructContext(1).
				for (int i=0; i<subCores.size(); i++)
				{
					if (subCores.get(i).getID() == event.getDeviceNo())
					{
						return constructContext(i);
					}
				}
			}
			// There are no sub-devices, or none matched, so the shared unknown context is used.
			return defaultUnknownOrRunningContext();
		}

		/**
		 * Each call reads the whole thread list from the device again and depends on the contexts'
		 * equals method to find execContext in it.
		 */
		@Override
		public boolean isExecutionContextTerminated(IExecutionContext execContext) throws DebugException
		{
		    /*
             *  If a thread terminates the thread list shall change. So a simple check to see if
             *  that execContext is in the new list is all that is required to see if the associated
             *  thread has terminated.
             */
            return !listAllExecutionContexts().contains(execContext);
		}
    }
    
    public static class GDBServerExecutionContextSupport extends RDDIExecutionContextSupport
    {
    	public GDBServerExecutionContextSupport(IDevice device, IRDDIErrorHandler errorHandler)
    	{
    		super(device, errorHandler);
    	}
    	
    	@Override
    	protected IExecutionContext constructContext(long id)
    	{
    		// ID 0 is replaced with the first ID from the device thread list. If that list is
    		// empty or cannot be read, the ID stays 0.
    		if (id == 0)
    		{
    			try {
    				// If the GDB Server doesn't like the "0" thread ID we get the first thread in the list.
    				Collection<Integer> threadIds = m_device.getThreadList();
    				for (Iterator<Integer> iThread = threadIds.iterator(); iThread.hasNext();)
    				{
    					id = iThread.next();
    					break;
    				}
    			} catch (DTSLException e) {
    				// Do nothing, just leave the id as 0.
    			}
    		}
    		
    	    // Every ID gives a plain thread context, the sentinel ID included.
    	    return new ThreadExecutionContext(id, m_device);
    	}
		
        @Override
		public IExecutionContextSupport.ExecutionMode getExecutionMode() throws DebugException
        {
        	return IExecutionContextSupport.ExecutionMode.ALL_CONTEXTS;
        }
		
		@Override
		public IExecutionContext getRDDIEventContext(RDDI_Event event)
		{
			IExecutionContext context = null;
			
			switch(event.getEventType())
			{
				// Only stop events are read for a thread number, which comes from the stop
				// details.
				case RDDI_PROC_STATE_STOPPED : {
					RDDI_STOP_EVENT_DETAILS stopDetail = event.getDetails().getStop_details();
					context = constructContext(stopDetail.getThread());
					break;
				}
				
				// All other event types map to the shared unknown context.
				default: {
					context = defaultUnknownOrRunningContext();
					break;
				}
			}
			return context;
		}

        @Override
        public boolean isExecutionContextTerminated(IExecutionContext execContext) throws DebugException
        {
            /*
             *  If a thread terminates the thread list shall change. So a simple check to see if
             *  that execContext is in the new list is all that is required to see if the associated
             *  thread has terminated.
             */
            return !listAllExecutionContexts().contains(execContext);
        }
    }
    
    protected RDDIExecutionContextSupport(IDevice device, IRDDIErrorHandler errorHandler)
    {
        m_device = device;
        m_errorHandler = errorHandler;
        // This call runs before the subclass constructor body, so a constructContext override must
        // use only base-class fields such as m_device and not its own.
        m_unknownThread = constructContext(s_nullContextId);
    }

    @Override
    public List<IExecutionContext> listExecutionContexts() throws DebugException 
    {
        List<IExecutionContext> threads;
        
        // Holding the device lock serializes this read with the other device calls in this class.
        synchronized(m_device) {
            try {
                threads = new ArrayList<IExecutionContext>();
                // The device list is copied so it can be sorted by ascending numeric ID before any
                // contexts are built.
                List<Integer> threadsAsInt = new ArrayList<Integer>(m_device.getThreadList());
                Collections.sort(threadsAsInt);
                for (Integer t : threadsAsInt)
                {
                    threads.add(constructContext(t));
                }
            }
            catch (DTSLException e) {
                // The error handler is optional; when present it sees the raw device error before
                // the error is wrapped and thrown.
                if (m_errorHandler != null) {
                    m_errorHandler.handleRDDIError(e);
                }
                throw new DebugException(Messages.FAILED_TO_GET_THREAD_LIST.format(m_device.getName()), e);
            }
        }
        
        // The contexts are sorted again by their own natural ordering, which decides the final
        // order returned.
        Collections.sort(threads);
        return threads;
    }
    
    protected List<IExecutionContext> listExecutionContexts(ICluster cluster) throws DebugException
    {
        List<IExecutionContext> threads;
        synchronized (m_device)
        {
            threads = new ArrayList<IExecutionContext>();
            // Cluster threads are kept in the order the cluster gives them and are not sorted.
            List<Integer> threadsAsInt = cluster.getThreadList();
            for (Integer t : threadsAsInt)
            {
                threads.add(constructContext(t));
            }
        }
        return threads;
    }

	@Override
	public List<IExecutionContext> listAllExecutionContexts() throws DebugException
	{
		return listExecutionContexts();
	}
    
    @Override
    public void setCurrentExecutionContext(IExecutionContext execContext) throws DebugException 
    {
        
        // A null context, the sentinel ID and the GDB server sentinel singleton all return quietly
        // without touching the device.
        if (execContext == null || execContext.getIdentifier() == s_nullContextId || execContext == SentinelExecutionContext.SINGLETON) return;

        synchronized(m_device) {
            try {
                // The device is called only when the context differs from the last one set.
                // m_lastThread is updated only after setCurrentThread succeeds, so a failed call
                // is retried next time.
                if (!execContext.equals(m_lastThread))
                {
                    if (m_log.isDebugEnabled())
                    {
                        m_log.debug("Setting current thread to " + execContext.getIdentifier());
                    }
                    // The long identifier is cast to int, as the device API expects.
                    m_device.setCurrentThread((int)execContext.getIdentifier());
                    m_lastThread = execContext;
                }
            }
            catch (DTSLException e) {
                if (m_errorHandler != null) {
                    m_errorHandler.handleRDDIError(e);
                }
                throw new DebugException(Messages.FAILED_TO_SET_CURRENT_THREAD.format(m_device.getName()), e);
            }
        }
    }
    
    @Override
    public List<IExecutionContextCluster> listAllClusters()
    {
        // The base class reports no clusters; the multiprocessor subclass overrides this to read
        // them from the device.
        return Collections.emptyList();
    }

    @Override
    public void setRunMode(IExecutionContextSupport.ExecutionMode executionMode) throws FeatureNotSupportedException, DebugException
    {
        // Switching run mode is not supported and always throws.
        throw new FeatureNotSupportedException(Messages.FAILED_TO_SET_RUN_MODE);
    }
    
    @Override
    public IExecutionContext getCurrentExecutionContext() throws DebugException 
    {
        synchronized(m_device) {
            try {
                m_log.debug("Getting current thread");
                return constructContext(m_device.getCurrentThread());
            }
            catch (NativeException e) {
                int code = e.getRDDIErrorCode();
                // RDDI error code 33 is not treated as a failure. It gives the shared unknown
                // context, and the error handler is not called.
                if (code == 33)
                {
                    // fall back to default unknown/running context
                    return defaultUnknownOrRunningContext();
                }
                else
                {
                    if (m_errorHandler != null) {
                        m_errorHandler.handleRDDIError(e);
                    }
                    throw new DebugException(Messages.FAILED_TO_GET_CURRENT_THREAD.format(m_device.getName()), e);
                }
            }
            catch (DTSLException e) {
                // Other DTSL errors are wrapped without being passed to the error handler.
                throw new DebugException(Messages.FAILED_TO_GET_CURRENT_THREAD.format(m_device.getName()), e);
            }
        }
    }
    
    protected IExecutionContext defaultUnknownOrRunningContext()
    {
    	return m_unknownThread;
    }
    
    /**
     * Maps a device thread ID, or the sentinel ID, to a context. It is called from the base
     * constructor, so it must work before subclass fields are set.
     */
    protected abstract IExecutionContext constructContext(long id);
}
