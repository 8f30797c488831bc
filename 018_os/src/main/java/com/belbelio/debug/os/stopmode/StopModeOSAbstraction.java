package com.belbelio.debug.os.stopmode;

import com.belbelio.debug.core.engine.symbols.ScopedSymbolContext;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IRuntimeParametersControl;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.ITask;
import com.belbelio.debug.core.interfaces.image.ImageLoadedEvent;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.ImageUnloadedEvent;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextLocalStorageControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSSubControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.core.interfaces.target.operatingsystem.OSSupportStateChangedEvent;
import com.belbelio.debug.core.interfaces.target.operatingsystem.OSSupportStateChangedEvent.OSSupportState;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.baremetal.BareMetalOSAbstraction;
import com.belbelio.debug.os.settings.OSGroup;
import com.belbelio.debug.os.stopmode.OsEnabledSetting.EnableMode;
import com.belbelio.debug.os.stopmode.threads.StopModeExecutionContextSupport;
import com.belbelio.debug.os.stopmode.threads.StopModeExecutionState;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

import java.util.List;

/**
 * All OS support monitoring is undertaken through a single abstraction. Depending on the
 * enable mode we either enable OS support immediately or observe images being loaded and
 * unloaded with debug symbols, and enable or disable the OS specific controls once the
 * OS symbols are found or lost.
 * <p>
 * Where enabling has to wait, an execution state filter enables support once all
 * execution contexts have stopped.
 */
public abstract class StopModeOSAbstraction extends BareMetalOSAbstraction implements IOperatingSystemAbstraction
{
	private static final Log log = LogFactory.getLog(StopModeOSAbstraction.class);
	private OSState state = OSState.DISABLED;
	private OSGroup osSettingGroup;
	private EnableMode mode = EnableMode.OFF;
	private IBreakpointSupport breakpointSupport;

	private StopModeTargetAccessShim shim;
	private IEventObserver<ImageLoadedEvent> loadObserver;
	private IEventObserver<ImageUnloadedEvent> unloadObserver;
	private IOSSymbolsHandler symbolsHandler;
	private boolean is64bit;
	private List<IOSSubControl> controls;
	private IExecutionState executionState;
	private IImageSymbol osImageSymbol;

	/**
	 * Constructor
	 */
	public StopModeOSAbstraction()
	{
		// The same breakpoint support instance is returned for the life of this abstraction.
		breakpointSupport = new StopModeBreakpointSupport();
	}

	@Override
	public void connect(ConnectionProperties connectionProperties,
	                    IConnection connection,
	                    ITargetAbstraction targetAbstraction)
	throws DebugException
	{
		super.connect(connectionProperties, connection, targetAbstraction);
		// INACTIVE must be set before setEnableMode below. The AUTO and DEFERRED paths and
		// autoEnable only act from INACTIVE.
		setOSState(OSState.INACTIVE);
		// Uses the first execution context for every signal. This throws if the connection lists
		// no contexts.
		disableAllSignals(connection);
		// addSettings uses getShim(), so a subclass must call setShim before connect.
		addSettings(connection);
		executionState = new StopModeExecutionState(this, targetAbstraction.getExecutionState());

		// Now the framework is in sync, try and get OS dynamic support working
		IExecutionContext execContext = pickABareMetalExecContext();
		// Controls must exist before setEnableMode, which may enable them straight away.
		controls = createControls(connection);
		setEnableMode(execContext, getDefaultEnableMode());
	}

	@Override
	public void cleanup() throws DebugException
	{
		// Switching to OFF first removes observers and filters and disables active controls while
		// the controls list is still set.
		setEnableMode(getScheduledExecutionContext(), EnableMode.OFF);
		destroyControls();

		// DISABLED differs from INACTIVE: autoEnable and autoDisable do nothing in it.
		setOSState(OSState.DISABLED);

		controls = null;

		super.cleanup();
	}

	public OSState getOSState()
	{
		return state;
	}

	@Override
	public IBreakpointSupport getBreakpointSupport() throws DebugException
	{
		return breakpointSupport;
	}

	@Override
	public ISemihostingInfo getSemihostingInfo() throws FeatureNotSupportedException
	{
		throw new FeatureNotSupportedException(ISemihostingInfo.class, getClass());
	}

	@Override
	public IRuntimeParametersControl getRuntimeParametersControl() throws FeatureNotSupportedException
	{
		throw new FeatureNotSupportedException(IRuntimeParametersControl.class, getClass());
	}

	@Override
	public IDynamicLibraryControl getDynamicLibraryControl() throws FeatureNotSupportedException
	{
		throw new FeatureNotSupportedException(Messages.DYNAMIC_LIBRARIES_NOT_SUPPORTED);
	}

	@Override
	public IExecutionContextLocalStorageControl getExecutionContextLocalStorageSupport()
	throws FeatureNotSupportedException
	{
		throw new FeatureNotSupportedException(Messages.THREAD_LOCAL_STORAGE_NOT_SUPPORTED);
	}

	@Override
	public IExecutionState getExecutionState()
	{
		return executionState;
	}

	@Override
	public IMemoryContext getMemoryContextShim(IMemoryContext memoryContext)
	{
		// A new wrapper is created on every call.
		return new StopModeMemoryContext(memoryContext);
	}

	/**
	 * Method to query whether the OS support has been enabled.
	 *
	 * @return Returns the enabled mode.
	 */
	public EnableMode getEnableMode()
	{
		return mode;
	}

	/**
	 * Method to set the enabled state of OS support.
	 *
	 * @param executionContext our execution context that is used to set the state
	 * @param value the mode to switch OS support to.
	 * @throws DebugException if we have problems enabling support.
	 */
	public void setEnableMode(IExecutionContext executionContext,
	                          EnableMode value)
	throws DebugException
	{
		// Asking for the current mode is a no-op, and no state event is sent.
		if (value.equals(mode))
		{
			return;
		}

		try
		{
			switch (value)
			{
				case ON:
				{
					switch (mode)
					{
						case OFF:
							enableImmediately(executionContext);
							break;
						case AUTO:
						case DEFERRED:
							// Symbol detection may already have activated support; enabling only
							// starts from INACTIVE. Detection is then removed so image load and
							// unload no longer toggle support.
							if (getOSState() == OSState.INACTIVE)
							{
								enableImmediately(executionContext);
							}
							uninstallSymbolDetection();
							break;
	
						default:
							break;
					}
				}
				break;
	
				case OFF:
				{
					switch (mode)
					{
						case ON:
							// Cleanup here only acts when the disable moved the state to
							// WAITING_FOR_STOP_INACTIVATE.
							disableOsSupport(executionContext);
							cleanupOsSupport(executionContext);
							sendOSSupportChangedEvent(OSSupportStateChangedEvent.OSSupportState.DISABLED);
							break;
						case AUTO:
						case DEFERRED:
							if (getOSState() == OSState.ACTIVE)
							{
								symbolsHandler.disable(executionContext);
								sendOSSupportChangedEvent(OSSupportStateChangedEvent.OSSupportState.DISABLED);
							}
							else if (getOSState() == OSState.WAITING_FOR_STOP_ACTIVATE)
							{
								disableOsSupport(executionContext);
								sendOSSupportChangedEvent(OSSupportStateChangedEvent.OSSupportState.DISABLED);
							}
	
							uninstallSymbolDetection();
							break;
	
						default:
							break;
					}
				}
				break;
	
				case AUTO:
				{
					// The WAITING_FOR_SYMBOLS event is sent only from INACTIVE. Switching between
					// AUTO and DEFERRED while active keeps the current state.
					if (getOSState() == OSState.INACTIVE)
					{
						sendOSSupportChangedEvent(OSSupportStateChangedEvent.OSSupportState.WAITING_FOR_SYMBOLS);
					}
	
					// The old handler and observers are removed before new ones are installed, so
					// only one pair of image observers is ever registered.
					uninstallSymbolDetection();
					installSymbolDetection(new AutoOSSymbolsHandler(), executionContext);
				}
				break;
	
				case DEFERRED:
				{
					if (getOSState() == OSState.INACTIVE)
					{
						sendOSSupportChangedEvent(OSSupportStateChangedEvent.OSSupportState.WAITING_FOR_SYMBOLS);
					}
	
					uninstallSymbolDetection();
					installSymbolDetection(new DeferredOSSymbolsHandler(), executionContext);
				}
				break;
	
				default:
					break;
			}
	
			// The mode changes only if the switch completes. On a DebugException the old mode is
			// kept, and the error is logged instead of reaching the caller.
			mode = value;
		}
		catch (DebugException ex)
		{
			log.error(new DebugException(Messages.UNABLE_TO_SETUP_OSABS, ex));
		}
	}

	/**
	 * Method to get the symbol associated with the loaded OS image.
	 *
	 * @return Returns the loaded image symbol or null if not detected.
	 */
	public IImageSymbol getOSImageSymbol()
	{
		return osImageSymbol;
	}

	/**
	 * Method to create a list of controls that manage building blocks of OS support.
	 *
	 * @param connection our connection where we can resolve some controls.
	 * @return Returns a list of controls that we must support, can be empty.
	 * @throws DebugException if there are problem creating controls.
	 */
	protected abstract List<IOSSubControl> createControls(IConnection connection)
	throws DebugException;

	/**
	 * Method to get called when we need to destroy all our controls.
	 */
	protected abstract void destroyControls();

	/**
	 * Method to find the image symbol representation for the operating system within the given context.
	 *
	 * @param symbolContext our symbol query context.
	 * @return Returns the image symbol or {@code null} if the image could not be located.
	 * @throws DebugException if we fail to resolve the image.
	 */
	protected abstract IImageSymbol findOSSymbols(ISymbolContext symbolContext)
	throws DebugException;

	/**
	 * Method to identify whether the operating system is currently initialised.
	 *
	 * @param execContext the context we are using for symbol querying.
	 * @return Return {@code true} if the OS is initialised, {@code false} otherwise.
	 * @throws DebugException if there are issues querying the OS status.
	 */
	public abstract boolean isOSInitialised(IExecutionContext execContext) throws DebugException;

	/**
	 * Accessor method to get our default enable state.
	 *
	 * @return Returns the mode that we should use as a default to enable OS support.
	 */
	protected abstract EnableMode getDefaultEnableMode();

	/**
	 * Method to return the name to put in any OSSupportStateChangedEvent messages.
	 *
	 * @return the short name of the OS we are dealing with.
	 */
	protected abstract String getName();

	private void setOSState(OSState state)
	{
		this.state = state;
	}

	private void enableOsSupport(IExecutionContext execContext,
	                             ExecutionStateChangedEvent event)
	throws DebugException
	{
		if (getOSState() == OSState.ACTIVE)
		{
			return;
		}

		try
		{
			// Order matters. Controls are enabled before context notifications are sent, and the
			// state becomes ACTIVE only after both succeed. Any DebugException in this block,
			// including one from osSupportActive, disables and cleans up every control and is
			// rethrown.
			enableSubControls(execContext);

			getExecContextSupport().sendEnabledContextChangeNotifications(execContext, event);

			setOSState(OSState.ACTIVE);
	
			sendOSSupportChangedEvent(OSSupportState.ENABLED);
			osSupportActive();
		}
		catch (DebugException ex)
		{
			disableControls(execContext);
			cleanupControls(execContext);
			setOSState(OSState.INACTIVE);
			throw ex;
		}
	}

	private void disableOsSupport(IExecutionContext execContext)
	throws DebugException
	{
		switch (getOSState())
		{
			case WAITING_FOR_STOP_ACTIVATE:
				// Controls were never enabled while waiting to activate, so the state drops
				// straight to INACTIVE with nothing to undo.
				setOSState(OSState.INACTIVE);
				break;

			case ACTIVE:
				// Leaving ACTIVE only disables the controls. Cleanup is held back until the
				// targets are stopped, which is why the state becomes WAITING_FOR_STOP_INACTIVATE
				// rather than INACTIVE.
				disableControls(execContext);
				getExecContextSupport().sendDisabledContextChangeNotifications();
				setOSState(OSState.WAITING_FOR_STOP_INACTIVATE);
				osSupportInactive(execContext);
				break;

			default:
				break;
		}

		// The image symbol is cleared on every disable, whatever the prior state.
		this.osImageSymbol = null;
	}

	private void cleanupOsSupport(IExecutionContext execContext) throws DebugException
	{
		// Does nothing unless a disable from ACTIVE is pending, so repeated calls and calls in any
		// other state have no effect.
		if (state != OSState.WAITING_FOR_STOP_INACTIVATE)
		{
			return;
		}

		cleanupControls(execContext);
		setOSState(OSState.INACTIVE);
	}

	private void installSymbolDetection(IOSSymbolsHandler handler,
	                                    IExecutionContext execContext)
	throws DebugException
	{
		this.symbolsHandler = handler;
		this.symbolsHandler.install();

		// Now install our loaded and unloaded observers
		loadObserver = new IEventObserver<ImageLoadedEvent>()
		{
			@Override
			public void observeEvent(ImageLoadedEvent event)
			{
				try
				{
					// Only symbol images are interesting
					if (!hasLoadedSymbols(event))
					{
						return;
					}

					if (event.getImageProperties().contains(ImageProperties.BASE_ADDRESS))
					{
						IAddress baseAddress = event.getImageProperties()
								.getProperty(ImageProperties.BASE_ADDRESS);
						// Each image that loads symbols and has a base address overwrites this
						// flag, so the last one wins. Any address width other than 64 counts as 32
						// bit.
						is64bit = baseAddress.getSizeInBits() == 64;
					}

					// Runs for every symbol-loading image, not only the OS image. findOSSymbols
					// decides whether it matters.
					autoEnable(event.getExecutionContext());
				}
				catch (DebugException e)
				{
					log.error(new DebugException(Messages.UNABLE_TO_SETUP_OSABS, e));
				}
			}

			/**
			 * Method to determine if the image associated with the given event has loaded
			 * symbols.
			 *
			 * @param event our loading image event.
			 * @return Return {@code true} if symbols have been detected, {@code false} otherwise.
			 * @throws DebugException if we are unable to query image properties.
			 */
			private boolean hasLoadedSymbols(ImageLoadedEvent event)
			throws DebugException
			{
				ImageProperties properties = event.getImageProperties();
				// An image without the LOAD_SYMBOLS property counts as having no symbols.
				if (properties.contains(ImageProperties.LOAD_SYMBOLS) &&
					properties.getProperty(ImageProperties.LOAD_SYMBOLS).booleanValue())
				{
					return true;
				}

				return false;
			}
		};
		getConnection().getEventManager().addEventObserver(ImageLoadedEvent.class, loadObserver);

		unloadObserver = new IEventObserver<ImageUnloadedEvent>()
		{
			@Override
			public void observeEvent(ImageUnloadedEvent event)
			{
				try
				{
					// Any unload triggers a recheck. Support is dropped only if the OS symbols can
					// no longer be found.
					autoDisable(event.getExecutionContext());
				}
				catch (DebugException e)
				{
					log.error(e);
				}
			}
		};
		getConnection().getEventManager().addEventObserver(ImageUnloadedEvent.class, unloadObserver);

		// Start off trying to enable OS support with what symbols we've already got
		try
		{
			// A failure here is logged, not thrown, so the observers stay installed and a later
			// image load can still enable support.
			autoEnable(execContext);
		}
		catch (DebugException ex)
		{
			log.error(new DebugException(Messages.UNABLE_TO_SETUP_OSABS, ex));
		}
	}

	private void uninstallSymbolDetection() throws DebugException
	{
		// Cleanup any existing symbol handlers
		if (symbolsHandler != null)
		{
			symbolsHandler.cleanup();
		}

		// Remove any old observers
		if (loadObserver != null)
		{
			getConnection().getEventManager().removeEventObserver(ImageLoadedEvent.class, loadObserver);
			loadObserver = null;
		}
		if (unloadObserver != null)
		{
			getConnection().getEventManager().removeEventObserver(ImageUnloadedEvent.class, unloadObserver);
			unloadObserver = null;
		}
	}

	private void autoEnable(IExecutionContext execContext) throws DebugException
	{
		// Query whether we have OS symbols
		if (getOSState() == OSState.INACTIVE ||
			getOSState() == OSState.WAITING_FOR_STOP_INACTIVATE)
		{
			IImageSymbol symbols = findOSSymbols(getSymbolContext(execContext));
			if (symbols != null)
			{
				this.osImageSymbol = symbols;
				symbolsHandler.enable(execContext);
			}
		}
	}

	private void autoDisable(IExecutionContext execContext) throws DebugException
	{
		// Query whether we still have OS symbols
		if (getOSState() == OSState.ACTIVE ||
			getOSState() == OSState.WAITING_FOR_STOP_ACTIVATE)
		{
			IImageSymbol symbols = findOSSymbols(getSymbolContext(execContext));
			if (symbols == null)
			{
				symbolsHandler.disable(execContext);
			}
		}
	}

	private void enableImmediately(IExecutionContext execContext) throws DebugException
	{
		// Ensure we have symbols : there must be some to be here
		IImageSymbol symbols = findOSSymbols(getSymbolContext(execContext));
		// setEnableMode catches this, so a switch to ON without symbols leaves the mode unchanged.
		if (symbols == null)
		{
			throw new DebugException(Messages.NO_SYMBOLS_LOADED);
		}

		this.osImageSymbol = symbols;

		// Now we know we have symbols we can enable support
		enableOsSupport(execContext, null);
	}

	private ISymbolContext getSymbolContext(IExecutionContext execContext) throws DebugException
	{
		IConnection connection = getConnection();
		return new ScopedSymbolContext(connection, execContext,
		                               connection.getSymbolController().getSymbolTable().getRootSymbol());
	}

	private void enableSubControls(IExecutionContext execContext) throws DebugException
	{
		// Now install our hooks
		for (IOSSubControl subControl : controls)
		{
			try
			{
				subControl.enableControl(execContext);
				if (log.isDebugEnabled())
				{
					log.debug("Enabled os hooks sub control " + subControl.getClass().getName());
				}
			}
			catch (RuntimeException ex)
			{
				// enableOsSupport only catches DebugException, so a runtime failure in a control
				// is wrapped here; without this, the rollback of controls would never run.
				throw new DebugException(Messages.UNABLE_TO_SETUP_OSABS, ex);
			}
			catch (DebugException ex)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Failed to enable os hooks sub control " + subControl.getClass().getName());
				}
				throw ex;
			}
		}
	}

	private void disableControls(IExecutionContext execContext) throws DebugException
	{
		// Now disable our hooks
		for (IOSSubControl control : controls)
		{
			// An exception from one control stops the loop at that control.
			control.disableControl(execContext);
		}
	}

	private void cleanupControls(IExecutionContext execContext) throws DebugException
	{
		// Now clean up our hooks
		for (IOSSubControl control : controls)
		{
			control.cleanupControl(execContext);
		}
	}

	private void disableAllSignals(IConnection connection)
	throws FeatureNotSupportedException, DebugException
	{
		// We need to push signal handling responsibility down into required OS support
		for (ISignal signal : connection.getSignalControl().listSignals())
		{
			IExecutionContext execContext =
				connection.getExecutionContextSupport().listExecutionContexts().get(0);

			signal.setStopOnSignal(false, execContext);
			SignalProperties props = signal.getProperties();
			if (props.contains(SignalProperties.PRINT_MESSAGE))
			{
				props.setProperty(SignalProperties.PRINT_MESSAGE, Boolean.FALSE);
			}
		}

		log.info(com.belbelio.debug.os.linuxkernel.Messages.SIGNALS_HANDLED_BY_OS);
	}

	private void sendOSSupportChangedEvent(OSSupportState state) throws DebugException
	{
		getConnection().getEventSource().sendEvent(
			new OSSupportStateChangedEvent(getConnection(), getName(), state));
	}

	/**
	 * Method called when the OS support has been enabled and is active.
	 *
	 * @throws DebugException if we fail to perform initial post OS support enabled
	 * requirements.
	 */
	protected abstract void osSupportActive() throws DebugException;

	/**
	 * Method called when the OS support has been inactive.
	 *
	 * @param execContext the context that OS support was inactivated from.
	 * @throws DebugException if we fail to perform initial post OS support disabled
	 * requirements.
	 */
	protected abstract void osSupportInactive(IExecutionContext execContext) throws DebugException;

	/**
	 * Method to create an OS specific register instance. OS specific registers can do things like
	 * wrap values where we have variant registers (such as numeric and name based registers) or if
	 * they have special side effect when read.
	 *
	 * @param register the register we will wrap.
	 * @return Returns an OS aware register (only aware if the register has meaning in the context
	 * of the OS that we target).
	 * @throws DebugException if there are issues building this register.
	 */
	public abstract IRegister createOSRegister(IRegister register) throws DebugException;

	/**
	 * Method to notify listeners when OS support it not active.
	 *
	 * @throws DebugException if there are issues when sending out request.
	 */
	protected abstract void osSupportNotActive() throws DebugException;

	/**
	 * Method to pick a bare metal execution context to be used to find OS symbols. We take
	 * the first active context and, if it is a stop mode context, return the context that
	 * created it instead.
	 *
	 * @return Returns the root context to be used for symbol querying.
	 * @throws DebugException if there are problems getting exec context from connection.
	 */
	public IExecutionContext pickABareMetalExecContext() throws DebugException
	{
		// Throws if the connection has no active execution contexts.
		IExecutionContext ec = getConnection().listActiveExecutionContexts().get(0);

		IProperties props = ec.getContextProperties();
		// A missing or false flag means the context is already bare metal. Otherwise the context
		// that created the stop mode thread is used.
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT) &&
			props.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT).booleanValue())
		{
			return props.getProperty(StopModeThread.CREATING_EXEC_CONTEXT);
		}

		return ec;
	}

	/**
	 * Method to add our settings to the configuration panel.
	 *
	 * @param connection our connection to hold our settings against.
	 * @throws SettingsException if there are issues adding settings to group.
	 */
	protected void addSettings(IConnection connection) throws SettingsException
	{
		ISettingsRegistry registry = connection.getSettingsRegistry();
		ISettingsGroup root = registry.getRootGroup();

		osSettingGroup = new OSGroup(registry);

		// Add our control member settings
		addSetting(new OsEnabledSetting(this));

		// And our data members
		getShim().addSettings(connection);

		// The group is attached to the root only after its children are added.
		root.addChildGroup(osSettingGroup);
	}

	/**
	 * Helper method to add a setting to our group.
	 *
	 * @param setting the setting to add.
	 * @throws SettingsException if there are issues with the setting.
	 */
	public void addSetting(ISetting setting) throws SettingsException
	{
		ISettingsRegistry registry = getConnection().getSettingsRegistry();
		// The check covers the whole registry, so the first setting added with a key wins and
		// later ones are silently skipped.
		if (registry.containsSetting(setting.getKey()))
		{
			return;
		}

		osSettingGroup.addChildSetting(setting);
	}

	private IExecutionContext getScheduledExecutionContext() throws DebugException
	{
		List<IExecutionContext> contexts = getConnection().listActiveExecutionContexts();

		// A single active context is used as is. Otherwise the first one carrying
		// UNDERLYING_EXEC_CONTEXT is used. If none has it, the RuntimeException below escapes from
		// cleanup.
		if (contexts.size() == 1)
		{
			return (contexts.get(0));
		}

		for (IExecutionContext execContext : contexts)
		{
			IProperties props = execContext.getContextProperties();

			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
			{
				return (execContext);
			}
		}


		throw new RuntimeException();
	}

	/**
	 * Accessor method to return the one and only execution context support implementation
	 * that supports our new exec contexts.
	 *
	 * @return Return our new exec context support.
	 * @throws FeatureNotSupportedException if there is no single exec context support.
	 */
	public StopModeExecutionContextSupport getExecContextSupport()
	throws FeatureNotSupportedException
	{
		// Throws ClassCastException if the shim supplies any other execution context support type.
		return (StopModeExecutionContextSupport) getShim().getExecutionContextSupport();
	}

	/**
	 * Protected accessor method to get the target access shim that we should use.
	 *
	 * @return Returns the target access shim.
	 */
	protected StopModeTargetAccessShim getShim()
	{
		return shim;
	}

	/**
	 * Protected accessor method set the target access shim.
	 *
	 * @param shim the shim to use.
	 */
	protected void setShim(StopModeTargetAccessShim shim)
	{
		this.shim = shim;
	}

	/**
	 * Method to query whether the images loaded are 32 or 64 bit.
	 *
	 * @return Return {@code true} if we are loading 64 bit images, {@code false} otherwise.
	 */
	public boolean is64Bit()
	{
		return is64bit;
	}

	/**
	 * The interface that provided various hooks into the installation
	 * and runtime of our symbol observing events.
	 * <p>
	 * When we receive image load and image unload events how we handle
	 * these depends on the installation methods we use. This interface
	 * provides a mechanism to manage this correctly.
	 */
	private interface IOSSymbolsHandler
	{
		/**
		 * Method to setup any additional components and filters required for
		 * this mode of operation.
		 * 
		 * @throws DebugException if there are issues setting up.
		 */
		void install() throws DebugException;

		/**
		 * Method to cleanup at the end of this mode of operation.
		 * 
		 * @throws DebugException if there are issues cleaning up.
		 */
		void cleanup() throws DebugException;

		/**
		 * Method to enable OS support. If this is deferred we will set state
		 * into waiting appropriate stop mode so that OS support is active
		 * at the next stop event.
		 * 
		 * @param execContext the context that caused enablement.
		 * @throws DebugException if there are issues enabling.
		 */
		void enable(IExecutionContext execContext) throws DebugException;

		/**
		 * Method to disable OS support.
		 * 
		 * @param execContext the execution context to reference all our actions to.
		 * @throws DebugException if there are problems occurring disabling OS support.
		 */
		void disable(IExecutionContext execContext) throws DebugException;
	}

	/**
	 * Auto OS symbols handler. This stops the target when OS symbols are
	 * found or lost and enables or disables OS support straight away where
	 * possible.
	 */
	private class AutoOSSymbolsHandler implements IOSSymbolsHandler
	{
		/**
		 * Constructor
		 */
		public AutoOSSymbolsHandler()
		{
		}

		@Override
		public void enable(final IExecutionContext execContext) throws DebugException
		{
			// The task runs with the target stopped by stopAndExecute. If the OS is not
			// initialised, a one-shot filter retries when everything next stops.
			ITask task = new ITask()
			{
				@Override
				public void execute() throws DebugException
				{
					if (isOSInitialised(execContext))
					{
						try
						{
							enableOsSupport(execContext, null);
						}
						catch (DebugException e)
						{
							log.error(new DebugException(Messages.UNABLE_TO_SETUP_OSABS, e));
						}
					}
					else
					{
						// Enable deferred components
						log.warn(Messages.OS_NOT_RUNNING);

						setOSState(OSState.WAITING_FOR_STOP_ACTIVATE);
						sendOSSupportChangedEvent(OSSupportState.WAITING_FOR_OS);

						// Monitor for when the OS gets into a symbol based location
						getConnection().getEventManager().addEventFilter(
							ExecutionStateChangedEvent.class,
							new DeferredOsSupportFilter(true),
							FilterPriorities.OS_ABSTRACTION);
					}
				}
			};

			// The reset follows the stop request.
			getConnection().getRunControl().stopAndExecute(execContext, task);
			getShim().getStopModeExecutionContextSupport().resetActiveContextKind();
		}

		@Override
		public void disable(final IExecutionContext execContext) throws DebugException
		{
			ITask task = new ITask()
			{
				@Override
				public void execute() throws DebugException
				{
					cleanupOsSupport(execContext);
				}
			};

			// Now request OS support to be immediately disabled
			disableOsSupport(execContext);

			// Now push all contexts to stop and when finished we complete the disabling of support
			getConnection().getRunControl().stopAndExecute(execContext, task);

			// Blocks the caller until the stop task queued above has moved the state from
			// WAITING_FOR_STOP_INACTIVATE to INACTIVE. It polls every 100 ms and joins the event
			// manager so that queued events are processed. An interrupt is swallowed and the loop
			// keeps waiting.
			while (getOSState() != OSState.INACTIVE)
			{
				try
				{
					Thread.sleep(100);
					getConnection().getEventManager().join();
				}
				catch (InterruptedException e)
				{ // Not bothered
				}
			}

			sendOSSupportChangedEvent(OSSupportState.WAITING_FOR_SYMBOLS);
		}

		@Override
		public void install() throws DebugException
		{ // Nothing to setup as no extra filters are required
		}

		@Override
		public void cleanup() throws DebugException
		{ // No additional filters to cleanup
		}
	}

	/**
	 * When symbols are detected we defer enabling support until the next time
	 * that an execution context stops. We do this by adding an event filter that
	 * waits until all cores are in a stop state (at which point we can reliably
	 * profile their states for any OS symbols).
	 */
	private class DeferredOSSymbolsHandler implements IOSSymbolsHandler
	{
		private DeferredOsSupportFilter filter;

		/**
		 * Constructor
		 */
		public DeferredOSSymbolsHandler()
		{
		}

		@Override
		public void enable(IExecutionContext execContext) throws DebugException
		{
			// Enables at once only if the context is already stopped and the OS is initialised.
			// Otherwise the persistent filter added in install completes it later.
			if (!getConnection().isRunning(execContext) &&
			    isOSInitialised(execContext))
			{
				enableOsSupport(execContext, null);
			}
			else
			{
				setOSState(OSState.WAITING_FOR_STOP_ACTIVATE);
				sendOSSupportChangedEvent(OSSupportState.WAITING_FOR_STOP);
			}
		}

		@Override
		public void disable(final IExecutionContext execContext) throws DebugException
		{
			// Disable OS support
			disableOsSupport(execContext);
			// Resetting the filter lets the OS-not-running warning show again on the next wait.
			filter.reset();
			sendOSSupportChangedEvent(OSSupportState.WAITING_FOR_SYMBOLS);

			// If the context is still running, the filter performs the cleanup on the next
			// all-stopped event.
			if (getConnection().isStopped(execContext))
			{
				cleanupOsSupport(execContext);
			}
		}

		@Override
		public void install() throws DebugException
		{
			// When installing set us up for enabled when exec contexts are stopped
			filter = new DeferredOsSupportFilter(false);
			getConnection().getEventManager().addEventFilter(ExecutionStateChangedEvent.class,
			                                                 filter,
			                                                 FilterPriorities.OS_ABSTRACTION);
		}

		@Override
		public void cleanup() throws DebugException
		{
			// Ensure we have removed our event filter
			if (filter != null)
			{
				getConnection().getEventManager().removeEventFilter(ExecutionStateChangedEvent.class, filter);
				filter = null;
			}

			// With the filter gone, nothing could complete a pending activation, so the state
			// drops back to INACTIVE.
			if (getOSState() == OSState.WAITING_FOR_STOP_ACTIVATE)
			{
				setOSState(OSState.INACTIVE);
			}
		}
	}

	/**
	 * Internal deferred OS support filter. We read the execution context state
	 * changed events and looks for when we are in a situation where OS support
	 * should kick in.
	 */
	private class DeferredOsSupportFilter implements IEventFilter<ExecutionStateChangedEvent>
	{
		/**
		 * True for the one-shot filter from AutoOSSymbolsHandler, false for the persistent one
		 * from DeferredOSSymbolsHandler.
		 */
		private final boolean removeWhenComplete;
		private boolean warningPrinted = false;

		/**
		 * Constructor
		 * 
		 * @param removeWhenComplete whether to remove after first processing.
		 */
		public DeferredOsSupportFilter(boolean removeWhenComplete)
		{
			this.removeWhenComplete = removeWhenComplete;
		}

		@Override
		public ExecutionStateChangedEvent filterEvent(ExecutionStateChangedEvent event)
		throws DebugException
		{
			// All contexts have to be stopped before we try and enable
			boolean isStopped = true;

			for (IExecutionStatus state : event.getExecutionContextExecutionStatuses())
			{
				// Held in reset, powered down and paused all count as stopped. A single running
				// context blocks any action.
				if (state.isStopped() || state.isHeldInReset() || state.isPoweredDown() || state.isPaused())
				{
					continue;
				}

				isStopped = false;
				break;
			}

			boolean suppress = false;
			boolean complete = false;

			if (isStopped)
			{
				switch (getOSState())
				{
					case WAITING_FOR_STOP_ACTIVATE:
					{
						// The event may name OS threads, so the bare metal context is used for the
						// symbol query.
						IExecutionContext execContext = pickABareMetalExecContext();
						// If the OS is not yet initialised, the filter stays installed and retries
						// on every later all-stopped event. The warning is printed only once until
						// reset.
						if (isOSInitialised(execContext))
						{
							try
							{
								enableOsSupport(execContext, event);
							}
							catch (DebugException e)
							{
								log.error(new DebugException(Messages.UNABLE_TO_SETUP_OSABS, e));
							}

							// This event has triggered OS support resume
							suppress = true;
							complete = true;
						}
						else if (!warningPrinted)
						{
							log.warn(Messages.OS_NOT_RUNNING);
							sendOSSupportChangedEvent(OSSupportState.WAITING_FOR_OS);
							warningPrinted = true;
						}
					}
					break;

					case WAITING_FOR_STOP_INACTIVATE:
						// Completes a disable that had to wait until the targets stopped.
						cleanupOsSupport(pickABareMetalExecContext());
						complete = true;
						break;

					// With nothing pending, the work is complete and a one-shot filter removes
					// itself.
					default:
						complete = true;
						break;
				}
			}

			if (complete)
			{
				// Completion always clears the warning flag so the next wait reports again.
				reset();

				if (removeWhenComplete)
				{
					getConnection().getEventManager().removeEventFilter(ExecutionStateChangedEvent.class, this);
				}
			}

			// Returning null suppresses the stop event that triggered enabling, because
			// enableOsSupport has already sent context change notifications built from that same
			// event.
			return (suppress ? null : event);
		}

		/**
		 * Method to reset ourselves so that the OS not running warning is printed again.
		 */
		public void reset()
		{
			warningPrinted = false;
		}
	};
}
