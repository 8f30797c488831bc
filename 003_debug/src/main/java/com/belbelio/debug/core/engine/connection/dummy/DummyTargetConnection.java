/*
 * Simulates an ARMv7-A debug target entirely in memory, so the engine can be driven without
 * hardware. connect reads optional ConnectionProperties to choose how memory is backed, whether
 * run, step and stop control exists, and whether disconnect fails. It then builds one execution
 * context, breakpoint support and a reset capability branch, and marks itself connected. Next it
 * sends a ConnectEvent, followed by an ExecutionStateChangedEvent that reports every context
 * stopped at address zero. The register provider, memory access and breakpoint getters return
 * state that connect sets up, so connect has to run first. disconnect drops the memory handler and
 * clears the connected flag.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.connection.dummy.runnable.DummyTargetRunControl;
import com.belbelio.debug.core.engine.registers.RegisterSetStateController;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ConnectEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterCacheControl;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.signals.IVectorSupport;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.RegisterGroups;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.capabilities.CapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.capabilities.CapabilityNode;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.connection.IConfig;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.connection.IReverseRun;
import com.belbelio.debug.core.interfaces.target.connection.IReverseStep;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMessageListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Simple dummy connection that provides an in-memory target.
 * <p>
 * The memory content is generated each time with a specific seed.
 */
public class DummyTargetConnection
    implements ITargetConnection, IRegisterCacheControl
{
    /**
     * Size of the default memory image, 512 * 1024 = 524288 bytes. connect also uses it as the
     * memory size when MEMORY_SIZE is absent.
     */
    public static final long MAX_MEM = 512 * 1024;
    protected static final @edu.umd.cs.findbugs.annotations.SuppressWarnings("MS_PKGPROTECT") byte[] deviceData;
    /**
     * Filled once per class load from a Random with a fixed seed, so every run and every instance
     * sees the same pseudo-random bytes. connect uses this array as the memory image when no
     * memory property is given.
     */
    static
    {
        deviceData = new byte[(int)MAX_MEM];
        final Random gen = new Random(0xdeadbeefcafebabeL);
        gen.nextBytes(deviceData);
    }

    /**
     * Key of the single register set. The registers, the per-context register set assignment and
     * the stopped statuses sent by connect all use it.
     */
    public static final RegisterSetKey REGISTER_SET_KEY = new RegisterSetKey("DummyRegisterSet");

    /**
     * Memory backend chosen by connect. It is null before connect and after disconnect, and
     * getMemoryAccess returns it as it stands.
     */
    protected ITargetMemoryAccess defaultHandler = null;

    protected DummyExecutionContextSupport execContextSupport;
    protected CapabilitiesTree            capabilities   = null;
	protected DummyBreakpointSupport 	  breakpointSupport;

    /**
     * Set only when connect receives RUN_CONTROL, and then all five hold the same object. While
     * one is null, its getter throws FeatureNotSupportedException.
     */
    private IRun        run;
	private IStep       step;
	private IReverseStep reverseStep;
	private IReverseRun reverseRun;
	private IStop       stop;
	
	private boolean     connected;

	protected   IConnection connection;

	/**
	 * Exception taken from ERROR_ON_DISCONNECT during connect. When set, disconnect throws it
	 * after resetting its own state.
	 */
	private DebugException disconnectError = null;

    public DummyTargetConnection()
    {
        // Created here rather than in connect, so getCapabilities never returns null. connect adds
        // the reset branches to this tree.
        this.capabilities = new CapabilitiesTree();
    }

    @Override
    public IArchitecture getArchitecture() throws DebugException
    {
        return ARMArchitectures.ARM_V7A;
    }

    //
    // ITargetConnection
    //

    @Override
	public String getID()
    {
        return "DummyConnection";
    }

    @Override
	public String getName() throws DebugException
    {
        return "DummyConnection";
    }

    @Override
	public ICapabilitiesTree getCapabilities()
    {
        return capabilities;
    }

    @Override
	public String getConfigurationKey() throws DebugException 
    {
        return "DummyConnection";
    }

    @Override
	public IReset getResetControl() throws FeatureNotSupportedException
    {
        throw new FeatureNotSupportedException(IReset.class, this.getClass());
    }

    @Override
	public IConfig getConfig() throws FeatureNotSupportedException 
    {
        throw new FeatureNotSupportedException(IConfig.class, this.getClass());
    }

    @Override
	public IRun getRunControl() throws FeatureNotSupportedException
    {
			if (run != null)
				return run;
		throw new FeatureNotSupportedException(IRun.class, this.getClass());
    }

    @Override
	public IStep getStepControl() throws FeatureNotSupportedException
    {
        if (step != null)
        	return step;

        throw new FeatureNotSupportedException(IStep.class, this.getClass());
    }

    @Override
	public IStop getStopControl() throws FeatureNotSupportedException
    {
        if (stop != null)
        	return stop;
        throw new FeatureNotSupportedException(IStop.class, this.getClass());
    }

    @Override
    public IReverseRun getReverseRunControl() throws FeatureNotSupportedException
    {       
        if (reverseRun != null)
            return reverseRun;
        throw new FeatureNotSupportedException(IReverseRun.class, this.getClass());
    }

    @Override
    public IReverseStep getReverseStepControl() throws FeatureNotSupportedException
    {       
        if (reverseStep != null)
            return reverseStep;
        throw new FeatureNotSupportedException(IReverseStep.class, this.getClass());
    }
    
    @Override
	public DummyExecutionContextSupport getExecutionContextSupport()
    {
    	return execContextSupport;
    }
    
    @Override
	public IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException
    {
    	return breakpointSupport;
    }
    
    /**
     * DummyRegisterProvider
     */
    @Override
	public IRegisterProvider getRegisterProvider() throws FeatureNotSupportedException
	{		
		// Each call builds a fresh anonymous provider. The provider captures the connection field
		// at this moment, so one obtained before connect holds null.
		return new IRegisterProvider()
		{
			final IConnection conn = connection;

			@Override
			public IRegisterTable registerRegisters(IRegisterTable registersTable) throws DebugException,
					RegisterException
			{
				// Adds the register set under REGISTER_SET_KEY and a core group under its root.
				// The 20 registers below (R0 to R15, SP, LR, PC and CPSR) are added in this order,
				// each 32 bits wide.
				IRegisterGroup      coreGroup = registersTable.addRegisterSet(REGISTER_SET_KEY)
						.getRootRegisterGroup().createRegisterGroup(RegisterGroups.CORE.getName(), null);

				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R0));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R1));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R2));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R3));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R4));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R5));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R6));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R7));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R8));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R9));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R10));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R11));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R12));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R13));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R14));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R15));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.SP));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.LR));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.PC));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.CPSR));

                // associate this dummy register set with the current execution contexts
                updateExecutionContextState(REGISTER_SET_KEY);
				return registersTable;
			}

			private IRegister createCoreRegister(IRegisterName name) throws PropertyException, DebugException
			{                
				// Each register is bound to the captured connection and tagged as belonging to the
				// core group.
				IRegister reg = new DummyRegister(conn, name, 32);
				reg.getProperties().setGroups(Collections.singletonList(RegisterGroups.CORE.getName()));
				return reg;
			}
            
            private void updateExecutionContextState(RegisterSetKey key) throws DebugException
            {
                // The engine connection must implement IConnectionPrivateImplementation, or this
                // cast throws ClassCastException. connect must also have run, because the loop
                // reads the context support it creates.
                RegisterSetStateController controller = ((IConnectionPrivateImplementation)conn).getRegisterSetStateController();                
                // Every context gets the same one-element key list, so all contexts use the dummy
                // register set.
                List<RegisterSetKey> setKeys = Arrays.asList(new RegisterSetKey[] {key});
                for(IExecutionContext context : getExecutionContextSupport().listAllExecutionContexts())                    
                    controller.setContextRegisterSetKeys(context, setKeys);
            }
		};
	}

    @Override
	public IRegisterCacheControl getRegisterCacheControl() throws FeatureNotSupportedException
    {
        // This object acts as its own register cache control. clear and preReadRegisters do
        // nothing.
        return this;
    }    

    @Override
	public void addTargetMessageListener(ITargetMessageListener listener)
    {
        // ignore
    }

    @Override
	public void removeTargetMessageListener(ITargetMessageListener listener)
    {
        // ignore
    }

    @Override
	public boolean isConnected()
    {
        return connected;
    }

    @Override
    public void connect(ConnectionProperties props, IConnection engineConnection)
     throws DebugException, TargetException
    {
        // Stored first because the memory handlers built below are given this connection, and they
        // use it for their run-state check.
        this.connection = engineConnection;

        long memsize = MAX_MEM;
        if (props != null && props.contains(DummyConnectionProperties.MEMORY_SIZE))
        {
             memsize = props.getProperty(DummyConnectionProperties.MEMORY_SIZE);
        }
        
        final IAddressFactory       factory = engineConnection.getAddressFactory();
        
        // Spaces are registered before getAddressSpace looks them up. The base addAddressSpaces
        // adds only VIRTUAL, so SECURE is chosen only if the factory already had it or a subclass
        // adds it.
        addAddressSpaces(factory);

        final IAddressSpace         space   = getAddressSpace(factory);

        List<IAddressRange> regions = Collections.emptyList();
        final IAddress              zero    = factory.getZeroAddress(space);
        // Memory backend precedence: an explicit MEM_ACCESS handler first, then a zero-filled area
        // of MEMORY_SIZE starting at zero, then the REGIONS list, and otherwise the seeded
        // deviceData image at zero. Only the first matching property takes effect.
        if (props != null && props.contains(DummyConnectionProperties.MEM_ACCESS))
        {
             defaultHandler = props
                                 .getProperty(DummyConnectionProperties.MEM_ACCESS);
        }
        else if (props != null && props.contains(DummyConnectionProperties.MEMORY_SIZE))
        {
        	memsize = props.getProperty(DummyConnectionProperties.MEMORY_SIZE);
        	
        	defaultHandler = new DummyTargetMemoryAccess(connection, 
        			com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory
                    .getAddressRange(zero, memsize));
       }
       else if (props != null && props.contains(DummyConnectionProperties.REGIONS))
       {
             regions = props.getProperty(DummyConnectionProperties.REGIONS);
             // The first region creates the handler and the remaining regions are added in order,
             // each with its own zero-filled buffer. Overlapping regions surface as a
             // RuntimeException from addMemoryArea, and an empty list makes get(0) throw
             // IndexOutOfBoundsException.
             defaultHandler = new DummyTargetMemoryAccess(connection, regions.get(0));
             for(int i = 1; i < regions.size(); i++)
                  ((DummyTargetMemoryAccess)defaultHandler).addMemoryArea(regions.get(i));
       }
       else
       {
             defaultHandler = new DummyTargetMemoryAccess(connection,
                     zero,
                     deviceData);
       }

        if(props != null && props.contains(DummyConnectionProperties.ERROR_ON_DISCONNECT))
        {
        	disconnectError = props.getProperty(DummyConnectionProperties.ERROR_ON_DISCONNECT);
        }

		if(props != null && props.contains(DummyConnectionProperties.RUN_CONTROL))
		{
			// One run-control object answers all five control getters.
			DummyTargetRunControl rc = props.getProperty(DummyConnectionProperties.RUN_CONTROL);
			run = rc;
			step = rc;
			stop = rc;
			reverseStep = rc;
			reverseRun = rc;
		}

        // Must come before the status loop below, which lists the contexts this creates.
        initExecContextSupport();
        breakpointSupport = new DummyBreakpointSupport();

        // Adds an execution reset options branch with a hardware reset child beneath it, both
        // given the value true.
        CapabilityNode<?> capabilityNode = capabilities.getModifiableRoot();
        CapabilityNode<Boolean> resetSupport =
        		capabilityNode.addBranch(
					ConnectionCapabilities.EXECUTION_RESET_OPTIONS,
					Messages.CAPABILITY_NAME_RESET_OPTIONS,
					null,
					true);
        resetSupport.addBranch(
        		ConnectionCapabilities.SUPPORT_HW_RESET,
        		Messages.CAPABILITY_NAME_RESET_CORE,
        		Messages.CAPABILITY_DESC_RESET_CORE,
        		true);

        // Set before the events are sent, so listeners that query isConnected see true.
        connected = true;

        engineConnection.getEventSource().sendEvent(new ConnectEvent(engineConnection, false));

        // Setup Contexes
        List<IExecutionStatus> stats = new ArrayList<IExecutionStatus>();
        // Each context, here only context 0 from initExecContextSupport, is reported stopped at
        // the zero address of the chosen space, with the dummy register set active.
        List<RegisterSetKey> stoppedContextRegisterSetKeys = Collections.singletonList(REGISTER_SET_KEY);
        for (IExecutionContext ctx : execContextSupport.listExecutionContexts())
        {
        	stats.add(ExecutionStatusFactory.createStoppedStatus(
        			engineConnection, ctx, new com.belbelio.debug.core.interfaces.addresses.NonLazyAddress(zero),
        			stoppedContextRegisterSetKeys));
        }
        engineConnection.getEventSource().sendEvent(new ExecutionStateChangedEvent(engineConnection, stats, true, false));

    }

	/**
	 * Creates one context with id 0. Subclasses can override this to model more contexts, and
	 * connect reports each of them stopped.
	 */
	protected void initExecContextSupport()
	{
		execContextSupport = new DummyExecutionContextSupport();
		execContextSupport.addExecutionContext(new DummyExecutionContext(0));
	}

	protected void addAddressSpaces(final IAddressFactory factory) throws DebugException
	{
		factory.addAddressSpace(ARMAddressSpaces.VIRTUAL);
	}

	/**
	 * Use the secure address space if the factory has one, otherwise the virtual one.
	 */
	protected IAddressSpace getAddressSpace(final IAddressFactory factory)
	{
		IAddressSpace space = ARMAddressSpaces.VIRTUAL;
        if (factory.getAddressSpaces().contains(ARMAddressSpaces.SECURE))
        {
             space = ARMAddressSpaces.SECURE;
        }
		return space;
	}

	@Override
    public void disconnect() throws DebugException, TargetException
    {
		// State is reset before the configured error is thrown, so a failing disconnect still
		// leaves isConnected false and getMemoryAccess returning null.
		defaultHandler = null;
        connected = false;
        if(disconnectError != null)
        {
        	throw disconnectError;
        }
    }

    @Override
	public ITargetMemoryAccess getMemoryAccess()
    {
        return defaultHandler;
    }

    public void clear(@SuppressWarnings("unused") IExecutionContext context)
    {
         // nothing to do
    }

	public void preReadRegisters(@SuppressWarnings("unused") Set<IRegister> registers) 
	{
    	// nothing to do
	}
    
    /**
     * Forwards to the current handler. This requires connect to have run and the handler to be a
     * DummyTargetMemoryAccess, because a MEM_ACCESS handler of another type fails the cast.
     */
    public void addMemoryArea(IAddressRange range) throws DebugException
    {
         ((DummyTargetMemoryAccess)defaultHandler).addMemoryArea(range);
    }

    @Override
    public void notifyOfSymbolResolution(@SuppressWarnings("unused") Map<String, IAddress> loadedSymbolMap)
    {
         // Nothing to do
    }

    @Override
    public void getSymbols() {}

	@Override
	public IVectorSupport getSignalSupport() throws FeatureNotSupportedException
	{
		// Signal and vector handling is not offered, and neither is flash programming below.
		throw new FeatureNotSupportedException(IVectorSupport.class, DummyTargetConnection.class);
	}

    @Override
    public IFlashProgrammer getFlashProgrammer(@SuppressWarnings("unused") IFlashClient flashController)
    		throws FeatureNotSupportedException
    {
        throw new FeatureNotSupportedException(IFlashProgrammer.class, DummyTargetConnection.class);
    }

}
