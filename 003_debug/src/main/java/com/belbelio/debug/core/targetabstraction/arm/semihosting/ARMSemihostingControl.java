package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IFilterPriority;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingHeapInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerInfo;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingSupport;
import com.belbelio.debug.os.semihosting.SemihostingFilter;

import java.util.List;

/**
 * The ARM specific semihosting controller base class. It forwards queries to the semihosting filter
 * and manages the properties of the vectors used by semihosting.
 */
public abstract class ARMSemihostingControl implements ISemihostingControl
{
	/**
	 * The logger used by this class.
	 */
	protected static final Log log = LogFactory.getLog(ARMSemihostingControl.class);
	/**
	 * The filter priority for the semihosting filter, one below that of the OS abstraction.
	 */
	protected static final IFilterPriority SEMIHOSTING_FILTER_PRIORITY = new IFilterPriority()
	{
		@Override
		public int getPriority()
		{
			return FilterPriorities.OS_ABSTRACTION.getPriority() - 1;
		}

	};
	/**
	 * The filter is never assigned in this class; subclasses must set it for any query to reach a
	 * server.
	 */
	protected final IConnection connection;
	protected final ARMTargetAbstraction targetAbstraction;
	protected final ISemihostingSupport semihostingSupport;
	/**
	 * The filter used to intercept and handle semihosting commands. This field can be null if a
	 * filter has not been configured or installed.
	 */
	protected SemihostingFilter filter;

	/**
	 * Constructor.
	 * 
	 * @param connection the connection object that 'owns' this object.
	 * @param targetAbstraction a reference back to the ARM target abstraction.
	 * @param semihostingSupport the connection specific object responsible for configuring semihosting.
	 */
	public ARMSemihostingControl(IConnection connection, ARMTargetAbstraction targetAbstraction, ISemihostingSupport semihostingSupport)
	{
		this.connection = connection;
		this.targetAbstraction = targetAbstraction;
		this.semihostingSupport = semihostingSupport;
	}

	@Override
	public ISemihostingServerInfo getSemihostingServerInfo() throws DebugException
	{
		// Callers get null both when there is no filter and when the filter does not support the
		// query, and cannot tell the two apart.
		if (filter != null)
		{
			try
			{
				return filter.getSemihostingServerInfo();
			}
			catch (FeatureNotSupportedException e)
			{
				// If FeatureNotSupportedException is thrown just return null.
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * A helper method that forwards the call to the running server.
	 * 
	 * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl#getSemihostingClientInfos()
	 */
	@Override
	public List<ISemihostingClientInfo> getSemihostingClientInfos() throws DebugException
	{
		// Returns null, not an empty list, when there is no filter or the feature is unsupported.
		if (filter != null)
		{
			try
			{
				return filter.getSemihostingClientInfos();
			}
			catch (FeatureNotSupportedException e)
			{
				// If FeatureNotSupportedException is thrown just return null.
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * A helper method that forwards the call to the running server.
	 * 
	 * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl#getSemihostingHeapInfo()
	 */
	@Override
	public ISemihostingHeapInfo getSemihostingHeapInfo()
	{
		// Unlike the other queries, no FeatureNotSupportedException is caught here; only a missing
		// filter gives null.
		if (filter != null)
		{
			return filter.getSemihostingHeapInfo();
		}
		
		return null;
	}
	
	@Override
	public void cancelOutstandingCommands()
	{
		// Without a filter this does nothing, and nothing is kept to cancel later.
		if (filter != null)
		{
			filter.cancelOutstandingCommands();
		}
	}
	
	@Override
	public void suppressSemihostingCommandProcessing(boolean suppress)
	{
		// The suppress setting is not remembered, so a filter set afterwards does not see an
		// earlier call.
		if (filter != null)
		{
			filter.suppressSemihostingCommandProcessing(suppress);
		}
	}
	
	/**
	 * A helper method to set the properties indicating that the vector is being used by semihosting.
	 * 
	 * @param signal the signal identifier.
	 * @throws DebugException on failure.
	 */
	protected void setVectorProperties(String signal) throws DebugException
	{
		SignalProperties properties = getVectorProperties(signal);
		
		// An unknown signal is silently ignored rather than reported.
		if (properties != null)
		{
			properties.setProperty(SignalProperties.USED_BY_DEBUGGER, true);
			// The description is always set together with the flag, and clearVectorProperties
			// removes both.
			properties.setProperty(SignalProperties.USED_BY_DEBUGGER_DESCRIPTION, Messages.VECTOR_USED_BY_SEMIHOSTING.format());
		}
	}
	
	/**
	 * A helper method to clear the 'used by the debugger' properties and remove the custom message.
	 * 
	 * @param signal the signal identifier.
	 * @throws DebugException on failure.
	 */
	protected void clearVectorProperties(String signal) throws DebugException
	{
		SignalProperties properties = getVectorProperties(signal);
		
		if (properties != null)
		{
			// The properties are removed rather than set to false, so the signal is left as if
			// never marked.
			properties.removeProperty(SignalProperties.USED_BY_DEBUGGER);
			properties.removeProperty(SignalProperties.USED_BY_DEBUGGER_DESCRIPTION);
		}
	}
	
	/**
	 * A helper method that looks up the properties of a signal.
	 * 
	 * @param signal the signal identifier.
	 * @return The properties collection for the signal. This can be null if the signal cannot be found.
	 * @throws DebugException on failure.
	 */
	private SignalProperties getVectorProperties(String signal) throws DebugException
	{
		ISignal vector = connection.getSignalControl().getSignal(signal);

		// A signal that cannot be found gives null rather than an exception.
		return vector != null ? vector.getProperties() : null;
	}
}
