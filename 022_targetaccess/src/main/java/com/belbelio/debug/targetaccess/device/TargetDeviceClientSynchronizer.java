/*
 * Wraps one DTSL device and forwards every debugger operation on it to helper objects built once
 * in the constructor: run control, stepping, memory, registers, breakpoints, vectors, execution
 * contexts and device config. Most methods lock the shared connection object first and then this
 * instance, always in that order, so requests from different threads run one at a time per
 * connection and cannot deadlock against each other here. Many of them first make the caller's
 * execution context current in the shared context support, because the helpers act on whatever
 * context is current. A few calls delegate without taking either lock.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionType;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.UnsupportHandledMemoryOperation;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterCacheControl;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.signals.IVectorInformation;
import com.belbelio.debug.core.interfaces.signals.IVectorSupport;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.connection.IConfig;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.connection.IReverseRun;
import com.belbelio.debug.core.interfaces.target.connection.IReverseStep;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.rddi.DeviceRegisterInfo;
import com.belbelio.debug.targetaccess.targetabstraction.AArch64TargetAbstraction;
import com.belbelio.debug.targetaccess.targetabstraction.AArch64TrustZoneTargetAbstraction;
import com.belbelio.debug.targetaccess.targetabstraction.ITargetAbstraction;
import com.belbelio.rddi.RDDI_Event;

import java.util.List;
import java.util.Set;

/**
 * Fully synchronized target connection client. This includes the top level target methods
 * [IReverseRun, IReverseStep, IReset, IStep, IStop, IRun, ITargetMemoryAccess, IRegisteProvider, ITargetRegisterServices], as well as the ClientSynchronizer methods.
 */
public class TargetDeviceClientSynchronizer implements IReverseRun, IReverseStep, IReset, IStep, IStop,
                                                       IRun, ITargetMemoryAccess, IRegisterProvider,
                                                       IRegisterCacheControl, ITargetRegisterServices,
                                                       IExecutionContextSupport, IBreakpointSupport,
                                                       IVectorSupport, IConfig
{
    // convenience method for selecting the appropriate version of v8 context parser
    private static boolean IsV8(ITargetAbstraction fAbstraction)
    {
        // Returns true only for the two AArch64 abstraction types or their subclasses; a null
        // abstraction fails both instanceof tests and yields false rather than throwing.
        boolean isV8 = false;
        
        if (   (fAbstraction instanceof AArch64TargetAbstraction)
            || (fAbstraction instanceof AArch64TrustZoneTargetAbstraction)
        )
        {
            isV8 = true;
        }
        
        return isV8;
    }
    
    /*
     * Send all target connection calls to a subclass in order to de-clutter the overall connection
     * class so that it just contains aggregation methods. This makes things a little less confusing.
     */
    private final IConnection m_connection;
    /**
     * The DTSL device handed to every helper; it is also read directly by
     * createExecutionContextSupport and by the config methods.
     */
    private final IDevice m_device;

    // Target connection sub-classes.
    private final RegisterAccess m_regAccess;
    /**
     * Run and step control; it is built last because it takes register access, breakpoint support
     * and context support.
     */
    private final ExecutionControl m_execControl;
    /**
     * Holds the current execution context that memory, register and run-control calls share. Many
     * methods below overwrite it before delegating, so the overwrite and the call after it must
     * stay under the same locks.
     */
    private final IRealExecutionContextSupport m_execContextSupport;
    /**
     * Memory reads, writes and fills; the same instance is also handed to register access.
     */
    private final MemoryAccess m_memAccess;
    /**
     * Breakpoints and vector listings; it is built with a flag saying whether the abstraction is
     * AArch64.
     */
    private final BreakpointSupport m_breakpointSupport;

    /**
     * Primary constructor.
     * 
     * @param device the DTSL device to wrap.
     * @param errorHandler the error handler from the connection.
     * @throws ConnectionException
     */
    TargetDeviceClientSynchronizer(IDevice device, IConnection connection, ConnectionType connectionType, ITargetAbstraction abstraction,
    		ICoreDefinition coreDefinition, DeviceRegisterInfo targetRegs, IRDDIErrorHandler errorHandler) 
        throws ConnectionException
    {
        // Needed for all sub-classes.
        m_device = device;
        // m_device is set just above and must be set before createExecutionContextSupport runs,
        // since that method reads the field instead of taking the device as a parameter.
        // m_connection is the outer monitor for nearly every method here.
        m_connection = connection;
        
        // Program control can now  be handled across multiple execution contexts.
        m_execContextSupport = createExecutionContextSupport(connectionType, errorHandler);

        // Created before register access, which receives it as a constructor argument.
        m_memAccess = new MemoryAccess(m_device, errorHandler);

        // The factory receives this instance while it is still being built, when m_regAccess,
        // m_breakpointSupport and m_execControl are still null, so it must not reach those members
        // from its own constructor.
        RegisterFactory regFactory = new RegisterFactory(this, coreDefinition, connectionType, targetRegs, connection);
        // Register access shares the same memory access and execution context support instances,
        // so all of them see one current context.
        m_regAccess = new RegisterAccess(m_device, errorHandler, connection, m_memAccess, m_execContextSupport, regFactory);

        // IsV8 turns the abstraction into a flag: an AArch64TrustZoneTargetAbstraction gives true,
        // any unrelated abstraction gives false.
        m_breakpointSupport = new BreakpointSupport(m_device, errorHandler, IsV8(abstraction));
        
        // This one uses the register access and breakpoint support created above.
        m_execControl = new ExecutionControl(m_device, errorHandler, abstraction, connection, m_regAccess, m_breakpointSupport, m_execContextSupport);
    }
    
    /**
     * Re-reads the target register details.
     * @param targetRegs the target register information.
     * @throws DebugException if the register details cannot be read.
     */
    public void forceRegisterRefresh(DeviceRegisterInfo targetRegs) throws DebugException
    {
        // Hands the new register info straight to register access, without the connection or
        // instance lock that the other register calls take.
        m_regAccess.readTCFs(targetRegs);
    }

    // Chooses the execution context support for the connection type.
    IRealExecutionContextSupport createExecutionContextSupport(ConnectionType type, IRDDIErrorHandler errorHandler)
    {
        // Picks one of four implementations, and the checks run in order, so COREDUMP and GDB win
        // even when the device has sub-devices. For example, a connection of another type whose
        // device lists two sub-devices gets MPRDDIExecutionContextSupport, while one with an empty
        // sub-device list gets DeviceExecutionContextSupport.
        IRealExecutionContextSupport executionContextSupport;
        
        // equals is called on the type, so a null connection type throws NullPointerException
        // here.
        if (type.equals(ConnectionType.COREDUMP))
        {
            // Snapshot is a variant of a single device.
            executionContextSupport = new SingleExecutionContextSupport.SnapshotExecutionContextSupport(m_device);
        }
        else if(type.equals(ConnectionType.GDB))
        {
            // GDB connections use this variant however many sub-devices the device has.
            executionContextSupport = new RDDIExecutionContextSupport.GDBServerExecutionContextSupport(m_device, errorHandler);
        }
        else if (!m_device.getSubDevices().isEmpty())
        {
            // Multiple cores, support at top level.
            executionContextSupport = new RDDIExecutionContextSupport.MPRDDIExecutionContextSupport(m_device, errorHandler);
        }
        else
        {
            // The null case - just a single device.
            executionContextSupport = new SingleExecutionContextSupport.DeviceExecutionContextSupport(m_device);
        }
        
        return executionContextSupport;
    }

    /**
     * Makes the context current, then resets under both locks; reset itself takes no context, so
     * it relies on the one set here.
     */
    @Override
    public void reset(IExecutionContext context, ICapabilityKey<Boolean> capability) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                m_execControl.reset(capability);
            }
        }
    }

    /**
     * Passes the whole list of contexts to execution control with reverse set to false and leaves
     * the current context unchanged.
     */
    @Override
    public void step(List<IExecutionContext> contexts, int steps) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execControl.step(contexts, steps, false);
            }
        }
    }

    /**
     * Same path as step, but the true flag asks execution control to step in reverse.
     */
    @Override
    public void reverseStep(List<IExecutionContext> contexts, int steps) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execControl.step(contexts, steps, true);
            }
        }
    }

    /**
     * stop() receives no context, so the context made current just before is the one execution
     * control can see through the shared context support.
     */
    @Override
    public void stop(IExecutionContext context) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                m_execControl.stop();
            }
        }
    }

    /**
     * false selects forward execution; the context is made current first because run takes none.
     */
    @Override
    public void run(IExecutionContext context) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                m_execControl.run(false);
            }
        }
    }

    /**
     * Identical to run except that true requests reverse execution.
     */
    @Override
    public void reverseRun(IExecutionContext context) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                m_execControl.run(true);
            }
        }
    }

    /**
     * The context is both made current and passed on, so memory access receives it either way. The
     * returned array comes straight from memory access.
     */
    @Override
    public byte[] readMemory(final IExecutionContext context, final IAddress address, final int size, final int width, final boolean useImageIfAvailable)
        throws DebugException, MemoryException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                return m_memAccess.readMemory(context, address, size, width, useImageIfAvailable);
            }
        }
    }

    /**
     * Overload without width or image flag; it can also throw UnsupportHandledMemoryOperation as
     * well as the usual memory and debug exceptions.
     */
    @Override
    public byte[] readMemory(IExecutionContext context, IAddress address, int size) 
        throws UnsupportHandledMemoryOperation, MemoryException, DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                return m_memAccess.readMemory(context, address, size);
            }
        }
    }
    
    /**
     * Width-aware write; verify is passed through unchanged to memory access.
     */
    @Override
    public void writeMemory(IExecutionContext context, IAddress address, byte[] buf, int width, boolean verify) 
        throws DebugException, MemoryException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                m_memAccess.writeMemory(context, address, buf, width, verify);
            }
        }
    }
    
    /**
     * Write without an explicit width, with the same locking and context steps as the other
     * writes.
     */
    @Override
    public void writeMemory(IExecutionContext context, IAddress address, byte[] buf, boolean verify) 
        throws DebugException, MemoryException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                m_memAccess.writeMemory(context, address, buf, verify);
            }
        }
    }
    
    /**
     * Same as the width-aware write, plus a listener that memory access receives for this write.
     */
    @Override
    public void writeMemory(IExecutionContext context, IAddress address, byte[] buf, int width, boolean verify, IWriteMemoryListener listener) 
        throws DebugException, MemoryException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                m_memAccess.writeMemory(context, address, buf, width, verify, listener);
            }
        }
    }

    /**
     * pattern, iterations, patternWidth, verify and listener go to memory access unchanged once
     * the context is current.
     */
    @Override
    public void fillMemory(final IExecutionContext context, final IAddress address, final long pattern, final int iterations,
         final int patternWidth,final boolean verify, final IWriteMemoryListener listener)
        throws DebugException, MemoryException        
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(context);
                m_memAccess.fillMemory(context, address, pattern, iterations, patternWidth, verify, listener);
            }
        }
    }

    /**
     * Fills the given table through register access without locking and returns the same table
     * object the caller passed in.
     */
    @Override
    public IRegisterTable registerRegisters(IRegisterTable table) throws DebugException, RegisterException
    {
    	m_regAccess.registerRegisters(table);
        return table;
    }

    /**
     * Clears register caches for ec only and leaves the current context unchanged. It overloads
     * clear(IBreakpoint) below, and the argument's static type picks which one runs.
     */
    @Override
    public void clear(IExecutionContext ec)
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_regAccess.clearCaches(ec);
            }
        }
    }
    
    // [ITargetRegisterServices] Interface
    @Override
    public IRegister getRegister(final String name) throws DebugException
    {
        // Name lookup, run under both locks like the other register calls.
        synchronized (m_connection)
        {
            synchronized (this)
            {
                return m_regAccess.getRegister(name);
            }
        }
    }

    /**
     * ec is passed straight through and is not made current, unlike in the memory methods above.
     */
    @Override
    public byte[] getRegisterValue(final Register register, IExecutionContext ec) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                return m_regAccess.getRegisterValue(register, ec);
            }
        }
    }
    
    /**
     * Writes value for ec under both locks; like the read, it leaves the current context as it
     * was.
     */
    @Override
    public void setRegisterValue(final Register register, byte[] value, final IExecutionContext ec) throws RegisterException, DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_regAccess.setRegisterValue(register, value, ec);
            }
        }
    }
    
    /**
     * Drops cached CP register values for ec.
     */
    @Override
    public void clearCPRegsCache(IExecutionContext ec)
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_regAccess.clearCPRegsCache(ec);
            }
        }
    }

    /**
     * Clears the cached value of the single register reg in ec.
     */
    @Override
    public void clearCoreRegsCacheValue(IExecutionContext ec, IRegister reg)
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_regAccess.clearCoreRegsCacheValue(ec, reg);
            }
        }
    }

    /**
     * Handles reads from memory-mapped registers.
     */
    @Override
    public byte[] readMemRegister(final IExecutionContext ec, final MemoryMappedRegister mmr) throws MemoryException, DebugException
    {
        // Reads mmr for ec through register access, which holds the memory access built in the
        // constructor.
        synchronized (m_connection)
        {
            synchronized (this)
            {
                return m_regAccess.readMemRegister(ec, mmr);
            }
        }
    }
    
    /**
     * Writes through register access rather than calling memory access directly.
     */
    @Override
    public void writeMemRegister(final IExecutionContext ec, final IAddress addr, final int width, final byte[] value)
        throws MemoryException, DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_regAccess.writeMemRegister(ec, addr, width, value);
            }
        }
    }
    
    /**
     * Reads the mode from context support under both locks.
     */
    @Override
    public ExecutionMode getExecutionMode() throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                return m_execContextSupport.getExecutionMode();
            }
        }
    }

    /**
     * Unlike getExecutionMode, this takes no lock before handing the mode to context support,
     * which may throw FeatureNotSupportedException.
     */
    @Override
    public void setRunMode(ExecutionMode runMode) throws FeatureNotSupportedException, DebugException
    {
        m_execContextSupport.setRunMode(runMode);
    }
    
    /**
     * Both listing methods come from context support, which decides what each one includes.
     */
    @Override
    public List<IExecutionContext> listExecutionContexts() throws DebugException
    {
        synchronized(m_connection)
        {
            synchronized(this)
            {
                return m_execContextSupport.listExecutionContexts();
            }
        }

    }

    @Override
    public List<IExecutionContext> listAllExecutionContexts() throws DebugException
    {
        synchronized(m_connection)
        {
            synchronized(this)
            {
                return m_execContextSupport.listAllExecutionContexts();
            }
        }
    }

    /**
     * Asks context support whether the context has terminated, without changing the current
     * context.
     */
    @Override
    public boolean isExecutionContextTerminated(final IExecutionContext context) throws DebugException
    {
        synchronized(m_connection)
        {
            synchronized(this)
            {
                return m_execContextSupport.isExecutionContextTerminated(context);
            }
        }
    }

    // [IBreakpointSupport] Interface
    @Override
    public void addCapabilities(IExecutionContext ec, IBreakpoint breakpoint) throws DebugException
    {
        // Adds breakpoint capabilities for ec without taking either lock.
        m_breakpointSupport.addCapabilities(ec, breakpoint);
    }
    
    /**
     * Sets bp for ec under both locks; ec goes to breakpoint support and is not made current.
     */
    @Override
    public void set(IBreakpoint bp, IExecutionContext ec) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_breakpointSupport.set(bp, ec);
            }
        }
    }
    
    /**
     * Overload of clear(IExecutionContext): a breakpoint argument reaches breakpoint support
     * instead of the register caches.
     */
    @Override
    public void clear(IBreakpoint bp) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_breakpointSupport.clear(bp);
            }
        }
    }

    /**
     * The option list comes from breakpoint support and is read under both locks.
     */
    @Override
    public List<IBreakpointOption<?>> listCommandLineOptions()
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                return m_breakpointSupport.listCommandLineOptions();
            }
        }
    }
    
    // [IVectorSupport] Interface
    @Override
    public List<IVectorInformation> listAvailableVectors()
    {
        // Vector information is supplied by breakpoint support rather than by a separate helper.
        synchronized (m_connection)
        {
            synchronized (this)
            {
                return m_breakpointSupport.listAvailableVectors();
            }
        }
    }
    
    /**
     * Returns whatever context the last setter left current.
     */
    public IExecutionContext getCurrentExecutionContext() throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                return m_execContextSupport.getCurrentExecutionContext();
            }
        }
    }

    /**
     * Public form of the step that most methods perform before delegating.
     */
    public void setCurrentExecutionContext(IExecutionContext ec) throws DebugException
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execContextSupport.setCurrentExecutionContext(ec);
            }
        }
    }
    
    /**
     * Package-private entry for RDDI state events; holding both locks keeps event handling from
     * interleaving with run, step or memory calls on other threads.
     */
    void processStateEvent(RDDI_Event evt)
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_execControl.processStateEvent(evt);
            }
        }
    }
    
    /**
     * Package-private; asks memory access to check the device's memory capabilities under both
     * locks.
     */
    void checkMemoryCapabilities()
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_memAccess.checkMemoryCapabilities();
            }
        }
    }
    
    /**
     * Package-private; follows the same pattern for breakpoint support.
     */
    void checkBreakpointSupport()
    {
        synchronized (m_connection)
        {
            synchronized (this)
            {
                m_breakpointSupport.checkBreakpointSupport();
            }
        }
    }

	/**
	 * Makes ec current, then asks the device to write the named property into a buffer. The 1000
	 * is only the builder's initial capacity, and it grows if the value is longer.
	 */
	@Override
	public String getConfig(IExecutionContext ec, String strPropertyName) throws DebugException {
		synchronized (m_connection)
		{
	        synchronized (this)
	        {
	        	 m_execContextSupport.setCurrentExecutionContext(ec);
	 	        StringBuilder strbuilder= new StringBuilder(1000);
	 	        String strInfo=null;
	 	        
		 		try {
		 			m_device.getConfig(strPropertyName, strbuilder);
		 			// strInfo is null only until this line; on success it holds the buffer
		 			// contents, which may be empty.
		 			strInfo = strbuilder.toString();
		 		}
		 		catch (DTSLException e) {
		 			// A DTSLException becomes a DebugException naming the device, with the
		 			// original kept as its cause, so callers handle a single exception type.
		 			throw new DebugException(Messages.FAILED_GET_CONFIG.format(m_device.getName()), e);
		 		}
		 		
		        return strInfo;
		 		
	        }
		}
	}

	/**
	 * Makes ec current, then sets the device property; any failure becomes a DebugException the
	 * same way as in getConfig.
	 */
	@Override
	public void setConfig(IExecutionContext ec, String strPropertyName, String strPropertyValue) throws DebugException {
		synchronized (m_connection)
		{
	        synchronized (this)
	        {
	        	m_execContextSupport.setCurrentExecutionContext(ec);
	 		
	 		try {
	 			m_device.setConfig(strPropertyName, strPropertyValue);
	 		}
	 		catch (DTSLException e) {
	 			throw new DebugException(Messages.FAILED_SET_CONFIG.format(m_device.getName()), e);
	 		}
	        }
		}
	}
	
	/**
	 * Delegates to execution control without taking either lock.
	 */
	public void sendFakeStopEvent() throws DebugException
	{
        m_execControl.sendFakeStopEvent();
	}
	
	/**
	 * Also unlocked; passes the notification on to execution control.
	 */
	public void symbolsResolved() throws DebugException
	{
        m_execControl.symbolsResolved();
	}
	
	/**
	 * Hands the announced registers to register access's preReadRegisters without taking locks.
	 */
	public void preReadRegisters(Set<IRegister> announcedRegs)
	{
	    m_regAccess.preReadRegisters(announcedRegs);
	}

	/**
	 * Clusters come from context support without locking, unlike the other listing methods.
	 */
	@Override
	public List<IExecutionContextCluster> listAllClusters() throws DebugException 
	{
		return m_execContextSupport.listAllClusters();
	}
}
