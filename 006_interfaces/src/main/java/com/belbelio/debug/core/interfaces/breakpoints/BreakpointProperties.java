package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;
import com.belbelio.text.IFormattedMessage;

public class BreakpointProperties extends SimpleProperties
{
	public static final PropertyKey<IFormattedMessage> MESSAGE = new PropertyKey<>("message");
	public static final PropertyKey<IFormattedMessage> DESCRIPTION = new PropertyKey<>("description");
	/**
	 * This key is private, so the user breakpoint is only reached through the typed accessors
	 * below.
	 */
	private static final PropertyKey<IUserBreakpoint> USER_BREAKPOINT = new PropertyKey<>("user_breakpoint");
	/**
	 * Breakpoint marker flag.
	 */
	public static final PropertyKey<Boolean> MARKER_BREAKPOINT = new PropertyKey<>("marker");
	
	/**
	 * Allows the target address to override the expected target instruction set.
	 */
	public static final PropertyKey<Boolean> TRUST_ADDRESS_FOR_INSTSET =     new PropertyKey<>("trustAddressForInstSet");
	public static final PropertyKey<Boolean> SEND_EVENT_ON_ENABLE_DISABLE = new PropertyKey<>("Internal Enable");


	/**
	 * Stores an empty aggregate on the first call, so later calls return the stored filter instead
	 * of creating a new one each time.
	 */
	public AggregateBreakpointStopFilter getBreakpointStopFilter() throws DebugException
	{
		if (!contains(IBreakpointStopFilter.BREAKPOINT_STOP_FILTER)) {
			setProperty(IBreakpointStopFilter.BREAKPOINT_STOP_FILTER, new AggregateBreakpointStopFilter());
		}
		return getProperty(IBreakpointStopFilter.BREAKPOINT_STOP_FILTER);
	}

	public IFormattedMessage getMessage() throws DebugException
	{
		return getProperty(MESSAGE);
	}

	public void setMessage(IFormattedMessage message) throws DebugException
	{
		setProperty(MESSAGE, message);
	}

	public boolean hasMessage() throws DebugException
	{
		return contains(MESSAGE);
	}

	public IFormattedMessage getDescription() throws DebugException
	{
		return getProperty(DESCRIPTION);
	}

	public void setDescription(IFormattedMessage description) throws DebugException
	{
		setProperty(DESCRIPTION, description);
	}

	public boolean hasDescription() throws DebugException
	{
		return contains(DESCRIPTION);
	}

	/**
	 * Get the user breakpoint this model breakpoint is based.
	 */
	public IUserBreakpoint getUserBreakpoint() throws DebugException
	{
		return getProperty(USER_BREAKPOINT);
	}

	public void setUserBreakpoint(IUserBreakpoint userBreakpoint) throws DebugException
	{
		this.setProperty(USER_BREAKPOINT, userBreakpoint);
	}

	public boolean hasUserBreakpoint() throws DebugException
	{
		return contains(USER_BREAKPOINT);
	}
	
	
	/**
	 * Get if this breakpoint should generate and internal
	 * enable/disable event that platforms can catch.
	 */
	public boolean hasNotifyOnEnableDisable() throws DebugException
	{
		// True once the flag has been set at all, even if it was set to false.
		return contains(SEND_EVENT_ON_ENABLE_DISABLE);
	}

	/**
	 * Get if this breakpoint should generate and internal
	 * enable/disable event that platforms can catch.
	 */
	public boolean notifyOnEnableDisable() throws DebugException
	{
		// Unboxes the stored Boolean, so a null value throws NullPointerException; check
		// hasNotifyOnEnableDisable first.
		return getProperty(SEND_EVENT_ON_ENABLE_DISABLE);
	}

	/**
	 * Set if this breakpoint should generate and internal
	 * enable/disable event that platforms can catch.
	 */
	public void setNotifyOnEnableDisable(boolean notify) throws PropertyException
	{
		// The value is boxed; after this call hasNotifyOnEnableDisable is true whatever the value.
		setProperty(SEND_EVENT_ON_ENABLE_DISABLE, notify);
	}
}
