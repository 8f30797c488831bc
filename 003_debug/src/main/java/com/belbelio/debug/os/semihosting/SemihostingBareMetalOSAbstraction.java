/*
 * Bare-metal OS abstraction that adds semihosting when the connection allows ARM semihosting and
 * the target abstraction is an ISemihostingSupportProvider. In that case connect builds a
 * SemihostingManager for the first active execution context, initialises it, fills its settings
 * and wraps it in a RuntimeParametersControl. The target access shim wraps stop and reset so
 * outstanding semihosting commands are cancelled before the child connection acts. During a reset,
 * command processing stays suppressed until a ResetEvent arrives. The active flag, set by connect
 * and cleared by cleanup, decides the reported OS state.
 */
package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IRuntimeParametersControl;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.OSTargetAbstractionShim;
import com.belbelio.debug.os.baremetal.BareMetalOSAbstraction;

/**
 * Bare metal OS abstraction that adds a SemihostingManager to the Connection when the
 * Connection allows ARM semihosting and the target abstraction provides semihosting support.
 *
 */
public class SemihostingBareMetalOSAbstraction extends BareMetalOSAbstraction
{
	private static final Log LOG = LogFactory.getLog(SemihostingBareMetalOSAbstraction.class);

	/**
	 * Returned by getIdentifier.
	 */
	private static final String ID = "Bare-Metal";
	
	/**
	 * Null unless semihosting was set up in connect, and reset to null by cleanup. Every user
	 * null-checks it, including the stop, reset and reset-event code in the shim.
	 */
	private SemihostingManager semihostingManager;
	/**
	 * Null whenever semihostingManager is null, so getRuntimeParametersControl returns null on
	 * connections without semihosting.
	 */
	private IRuntimeParametersControl runtimeParametersControl;
	/**
	 * Set true at the end of connect, even without semihosting, and false after cleanup.
	 */
	private boolean active = false;

	/**
	 * Precondition: the connection has at least one active execution context, because only the
	 * first one is used.
	 */
	private void setupSemihosting(ConnectionProperties props,
		ISemihostingSupport semihostingSupport) throws DebugException {
		IExecutionContext executionContext = this.getConnection().listActiveExecutionContexts().get(0);
		
		// Under the ISemihostingSupport contract this may be null when the context does not
		// support semihosting. It is passed to the manager as is.
		ISemihostingControl semihostingControl = semihostingSupport.createSemihostingControl(executionContext);

		semihostingManager = new SemihostingManager(this.getConnection(),semihostingControl);
		// The manager is initialised before its settings are populated. It must exist before
		// RuntimeParametersControl is built, since that constructor reads the setting through the
		// manager's connection.
		semihostingManager.initialise(executionContext);
		semihostingManager.populateSettings(executionContext, props);
		runtimeParametersControl = new RuntimeParametersControl(semihostingManager);
	}
	
	@Override
	public void connect(ConnectionProperties properties, IConnection connection,
			ITargetAbstraction targetAbstraction) throws DebugException
	{
		// The superclass connect runs first; setupSemihosting then relies on this.getConnection().
		super.connect(properties, connection, targetAbstraction);
		
		// Both the connection capability and the provider interface are required. Without either,
		// no manager is created and getSemihostingInfo throws.
		if ((connection.getCapabilities().checkIf(ConnectionCapabilities.ALLOW_ARM_SEMIHOSTING)) && 
		     (targetAbstraction instanceof ISemihostingSupportProvider)) {
		      
		      ISemihostingSupportProvider semihostingSupportProvider = (ISemihostingSupportProvider) targetAbstraction;
		      ISemihostingSupport semihostingSupport = semihostingSupportProvider.getSemihostingSupport();
		      setupSemihosting(properties, semihostingSupport);
		}
		
		active = true;
	}
	
	@Override
	public void cleanup() throws DebugException
	{
		// Only tears down semihosting if it was set up, and does so before the superclass cleanup.
		if (semihostingManager != null)
		{
			semihostingManager.cleanup();
			semihostingManager = null;
			runtimeParametersControl = null;
		}
		
		super.cleanup();
		active = false;
	}
	
	@Override
	public ISemihostingInfo getSemihostingInfo() throws DebugException
	{
		if (semihostingManager != null)
		{
			return semihostingManager.getSemihostingInfo();
		}

		// Reached whenever connect did not set up semihosting, or after cleanup.
		throw new FeatureNotSupportedException(Messages.SEMIHOSTING_NOT_SUPPORTED_ON_CONNECTION);
	}

	@Override
	public IRuntimeParametersControl getRuntimeParametersControl() {
		return runtimeParametersControl;
	}

	/**
	 * {@inheritDoc} Returns {@link OSState#ACTIVE} while connected, otherwise {@link OSState#INACTIVE}
	 */
	@Override
	public OSState getOSState() {
		if (active)
		{
			return OSState.ACTIVE;
		}
		else
		{
			return OSState.INACTIVE;
		}
	}
	
	@Override
	public ITargetConnection getTargetAccessShim(ITargetConnection targetAccess) throws DebugException
	{
		// Every target access is wrapped so that stop and reset go through the semihosting-aware
		// controls below.
		return new SemihostingTargetAbstractionShim(targetAccess);
	}
	
	private class SemihostingTargetAbstractionShim extends OSTargetAbstractionShim
	{
		public SemihostingTargetAbstractionShim(ITargetConnection target) throws DebugException
		{
			super(target);
		}

		@Override
		public IStop getStopControl() throws FeatureNotSupportedException
		{
			// A new IStop is returned on each call. It cancels pending semihosting commands, then
			// delegates to the child connection's stop.
			return new IStop()
			{
				@Override
				public void stop(IExecutionContext targetExecution) throws DebugException
				{
					if(semihostingManager != null)
					{
						semihostingManager.cancelOutstandingCommands();
					}

					childTargetConnection.getStopControl().stop(targetExecution);
				}
				
			};
		}

		@Override
		public IReset getResetControl() throws FeatureNotSupportedException
		{
			// Reset cancels pending commands and suppresses processing. It then registers a
			// one-shot ResetEvent observer, and only after that calls the child reset, so an event
			// raised during the reset is still observed.
			return new IReset()
			{
				@Override
				public void reset(IExecutionContext targetExecution, ICapabilityKey<Boolean> capabilityKey) throws DebugException
				{
					if(semihostingManager != null)
					{
						semihostingManager.cancelOutstandingCommands();
						semihostingManager.suppressSemihostingCommandProcessing(true);
						getConnection().getEventManager().addEventObserver(ResetEvent.class, new IEventObserver<ResetEvent>() {

							@Override
							public void observeEvent(ResetEvent event)
							{
								// The manager may have been cleaned up between the reset request
								// and the event, hence the second null check.
								if(semihostingManager != null)
								{
									semihostingManager.suppressSemihostingCommandProcessing(false);
								}
								
								try
								{
									// The observer removes itself, so processing is re-enabled
									// once per reset. A failure to remove it is logged, not
									// propagated.
									getConnection().getEventManager().removeEventObserver(ResetEvent.class, this);
								}
								catch (DebugException e)
								{
									LOG.error(e);
								}
							}});
					}

					childTargetConnection.getResetControl().reset(targetExecution, capabilityKey);
				}				
			};
		}

		@Override
		public IExecutionContextSupport getExecutionContextSupport() throws FeatureNotSupportedException
		{
			// Execution context support is passed through unchanged.
			return childTargetConnection.getExecutionContextSupport();
		}
	}

	@Override
	public IStackFrameDecoder getStackFrameDecoder(IStackFrame previousStackFrame) {
		// We don't currently implement this
		return null;
	}

	public String getIdentifier() {
		return ID;
	}
	
	@Override
	public IDataModelControl getDataModelControl() throws FeatureNotSupportedException
	{
		// Always throws: this abstraction offers no data model.
		throw new FeatureNotSupportedException(IDataModelControl.class, this.getClass());
	}

	@Override
	public IExecutionState getExecutionState()
	{
		// Always null: no execution state is provided.
		return null;
	}

	@Override
	public IMemoryContext getMemoryContextShim(IMemoryContext memoryContext)
	{
		// The memory context is returned unchanged, without a shim.
		return memoryContext;
	}
}
