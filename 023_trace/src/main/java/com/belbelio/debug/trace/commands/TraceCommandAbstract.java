/*
 * Shared base for trace commands. It builds the command words from getName, returns itself as its
 * own callback, and turns zero or one device-name argument into a list of capture devices through
 * TraceCommandManager. Every problem with the arguments is written to the command result instead
 * of being thrown. Analytics tracking is optional and never fails the command.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.analytics.api.tracking.TrackingSession;
import com.belbelio.debug.analytics.AnalyticsPropertyKeys;
import com.belbelio.debug.analytics.DebugTrackers;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalException;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalCommandResult;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalDSCommandCallback;
import com.belbelio.debug.trace.interfaces.ITraceCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class TraceCommandAbstract implements IExternalDSCommandCallback, ITraceCommand
{
	protected final TraceCommandManager mTraceCommandManager;

	public TraceCommandAbstract(TraceCommandManager traceCommandManager)
	{
		mTraceCommandManager = traceCommandManager;
	}

	// This gets overridden
	protected abstract String getName();

	/** {@inheritDoc} */
	@Override
	public List<String> getFullySpecifiedCommand()
	{
		String names = getName();
		// Splits on runs of whitespace, so "trace clear" becomes ["trace", "clear"].
		String[] split = names.split("\\s+");
		List<String> out = new ArrayList<String>();
		for (String string : split)
		{
			out.add(string);
		}
		return out;
	}

	/**
	 * Get the callback associated with this command.
	 */
	@Override
	public IExternalDSCommandCallback getCallback()
	{
		return this;
	}


	/**
	 * Returns an empty list whenever arguments fail the checks; the caller reads the reason from
	 * externalResult.
	 */
	public  List<ITraceCapture> preflightTraceCaptureList(String commandName, List<String> args, IExternalCommandResult externalResult)
	{
		List<ITraceCapture> out = new ArrayList<ITraceCapture>();
		// if no device is specified check all connected, enabled devices
		if (args.size() == 0)
		{
			//use the manager to get a deterministic order
			out = mTraceCommandManager.getConnectedCaptureDevicesOrderedByName();
			
			if (out.isEmpty())
			{
				ExternalException error = new ExternalException(Messages.NO_ENABLED_TRACE_CAPTURE_DEVICES.getLocalisedValue());
				externalResult.addError(error);
			}
		}
		// if one argument is found assume it is a trace capture device
		else if (args.size() == 1)
		{
			String name = args.get(0);
			ITraceCapture captureDevice = mTraceCommandManager.getCaptureDevice(name);
			if (captureDevice == null)
			{
				ExternalException error = new ExternalException(Messages.NO_TRACE_CAPTURE_DEVICE_FOUND_S.getLocalisedValue(name));
				externalResult.addError(error);
			}
			else if (!mTraceCommandManager.isEnabled(captureDevice))
			{
				// A known but disabled device only earns a warning, and the returned list stays
				// empty.
				externalResult.addWarning(Messages.TRACE_CAPTURE_DEVICE_0_IS_NOT_ENABLED.getLocalisedValue(name));
			}
			else
			{
				out.add(captureDevice);
			}
		}
		// else reject the command.
		else
		{
			// Two or more arguments are rejected outright.
			ExternalException error = new ExternalException(Messages.REQUIRES_0_OR_1_ARGUMENTS.getLocalisedValue(commandName));
			externalResult.addError(error);
		}
		return out;
	}

	/**
	 * optionally track Analytics
	 */
	protected void captureAnalytics(IConnection connection)
	{
		try
		{
			// Tracking happens only when the connection carries an analytics session; a missing
			// session or a DebugException skips it silently.
			Optional<TrackingSession> session = connection.getProperties().getOptional(AnalyticsPropertyKeys.ANALYTICS_SESSION);
			if (session.isPresent())
			{
				session.get().track(DebugTrackers.TRACE);
			}
		}
		catch (DebugException e) { // pass
		}
	}
}
