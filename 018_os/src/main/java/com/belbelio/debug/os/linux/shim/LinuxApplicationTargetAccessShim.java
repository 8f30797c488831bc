package com.belbelio.debug.os.linux.shim;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ApplicationExitValueEvent;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.TargetDeviceDisconnectedEvent;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.OSTargetAbstractionShim;

import java.util.List;

/**
 * Target abstraction shim for a Linux application which wraps the child target connection.
 * <p>
 * Run, stop, step and memory access check that the execution context has not terminated
 * before forwarding to the child connection.
 * <p>
 * It also listens for application exit and device disconnected events and remembers
 * that the application has exited.
 */
public class LinuxApplicationTargetAccessShim extends OSTargetAbstractionShim
{
	// Flag to remember that we've seen an exit event, resets after this point use a null context
	private boolean exited = false;
	
	// Records the application exit and passes the event on unchanged
	private final IEventFilter<ApplicationExitValueEvent> EXIT_STATUS_FILTER = new IEventFilter<ApplicationExitValueEvent>() {
		// Sets the flag and returns the same event, so the exit event still reaches later filters
		// and listeners.
		public ApplicationExitValueEvent filterEvent(ApplicationExitValueEvent event) throws DebugException {
			exited = true;
			 return event;
		}
		
		public String toString()
		{
			return "Filter to provide a sentinel \"application exited\" execution context";
		}
	};
	
	// A device disconnected event also means the application is gone
	private final IEventFilter<TargetDeviceDisconnectedEvent> DEVICE_DISCONNECTED_FILTER = new IEventFilter<TargetDeviceDisconnectedEvent>() {
		// A disconnect sets the same flag, so a later reset also uses a null context.
		public TargetDeviceDisconnectedEvent filterEvent(TargetDeviceDisconnectedEvent event) throws DebugException {
			exited = true;
			 return event;
		}

	};
	
	/**
	 * Package-private because BaseLinuxAppSupport reads shim.connection directly. It is set in
	 * connect and cleared in disconnect.
	 */
	IConnection connection;
	
	public LinuxApplicationTargetAccessShim(ITargetConnection delegate) throws DebugException
	{
		super(delegate);			
	}
	
	private LinuxAppExecSupport linuxAppExecSupport;
	private ITargetMemoryAccess linuxAppMemoryAccess;
	private LinuxAppResetSupport linuxAppResetSupport;
	
	@Override
	public void connect(ConnectionProperties properties, IConnection connection) throws DebugException, TargetException
	{
		super.connect(properties, connection);
		
		// The support objects are built on each connect. Until the first connect, the run, stop,
		// step, memory and reset getters return null.
		linuxAppExecSupport = new LinuxAppExecSupport(this, childTargetConnection);
		linuxAppMemoryAccess = new LinuxAppMemoryAccess(this, childTargetConnection.getMemoryAccess());
		linuxAppResetSupport = new LinuxAppResetSupport(this, childTargetConnection);
		// Support objects read shim.connection at call time rather than copying it, so they see
		// this assignment and the later clearing in disconnect.
		this.connection = connection;
		exited = false;
		
		// Both filters are registered at OS_ABSTRACTION priority, and disconnect removes the same
		// two instances.
		connection.getEventManager().addEventFilter(ApplicationExitValueEvent.class, EXIT_STATUS_FILTER, FilterPriorities.OS_ABSTRACTION);
		connection.getEventManager().addEventFilter(TargetDeviceDisconnectedEvent.class, DEVICE_DISCONNECTED_FILTER, FilterPriorities.OS_ABSTRACTION);
	}
	
	@Override
	public void disconnect() throws DebugException, TargetException
	{
		super.disconnect();
		
		// Without a completed connect there is no connection and no filters to remove.
		if (connection == null)
		{
			return;
		}
		
		connection.getEventManager().removeEventFilter(ApplicationExitValueEvent.class, EXIT_STATUS_FILTER);
		connection.getEventManager().removeEventFilter(TargetDeviceDisconnectedEvent.class, DEVICE_DISCONNECTED_FILTER);
		this.connection = null;
	}
	
	@Override
	public IRun getRunControl() throws FeatureNotSupportedException
	{
		return linuxAppExecSupport;
	}

	@Override
	public IStop getStopControl() throws FeatureNotSupportedException
	{
		return linuxAppExecSupport;
	}

	@Override
	public IStep getStepControl() throws FeatureNotSupportedException
	{
		return linuxAppExecSupport;
	}

	@Override
	public ITargetMemoryAccess getMemoryAccess() throws DebugException
	{
		return linuxAppMemoryAccess;
	}

	/**
	 * @return has the application exited
	 */
	public boolean applicationExited()
	{
		return exited;
	}

	/**
	 * @return The list of execution contexts that the underlying target connection knows about. 
	 */
	public List<IExecutionContext> getExecContexts() throws DebugException {
		return childTargetConnection.getExecutionContextSupport().listExecutionContexts();
	}

	@Override
	public IReset getResetControl() throws FeatureNotSupportedException
	{
		return linuxAppResetSupport;
	}
	
	/**
	 * Wraps the child register provider so that {@link LinuxAppRegister}
	 * instances are used
	 * @see LinuxAppRegisterProvider
	 */
	@Override
	public IRegisterProvider getRegisterProvider() throws FeatureNotSupportedException
	{
		// A new provider wrapper is built on every call, using the connection as it stands at that
		// moment.
		return new LinuxAppRegisterProvider(connection, childTargetConnection.getRegisterProvider());
	}
	
	@Override
	public IExecutionContextSupport getExecutionContextSupport() throws FeatureNotSupportedException
	{
		// Execution context support is passed through without a termination check.
		return childTargetConnection.getExecutionContextSupport();
	}
}
