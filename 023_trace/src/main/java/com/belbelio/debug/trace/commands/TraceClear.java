/*
 * Runs the "trace clear" command: it records analytics, turns the arguments into a list of capture
 * devices, and then clears each listed device that is not active. Each device's outcome is added
 * to the command result as info or an error, and a failure on one device does not stop the others.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalException;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalCommandResult;

import java.util.List;

/**
 * Implementation of the "trace clear" command to be able to clear a specified trace capture device, or all connected, enabled trace capture devices. 
 *
 */
public class TraceClear extends TraceCommandAbstract
{
	private static String TRACE_CLEAR_COMMAND = "trace clear";

	public TraceClear(TraceCommandManager traceCommandManager)
	{
		super(traceCommandManager);
	}

	@Override
	public String getHelpText() {
		return null;
	}
	
	public void call(List<String> args, IExternalCommandResult externalResult, IConnection connection) throws ExternalException
	{
		captureAnalytics(connection);
		// When argument checking fails, the list is empty and nothing is cleared; the reason is
		// already in externalResult.
		List<ITraceCapture> list = preflightTraceCaptureList(TRACE_CLEAR_COMMAND, args, externalResult);
	
		for (ITraceCapture traceCapture : list)
		{
			traceClear(externalResult, traceCapture);
		}
	}

	private static void traceClear(IExternalCommandResult externalResult, ITraceCapture capture)
	{
		String name = Messages.TRACE_CAPTURE_DEVICE_S.getLocalisedValue(capture.getName());
		try
		{
			// An active device is reported and left as it is, not cleared.
			if (capture.isActive())
			{
				externalResult.addInfo(Messages.ACTIVE.getLocalisedValue(name));
			}
			else
			{
				capture.clearTrace();
				externalResult.addInfo(Messages.S_CLEARED.getLocalisedValue(name));
			}
		}
		catch (DTSLException exception)
		{
			ExternalException error = new ExternalException(
					Messages.ERROR_ATEMPTING_TO_CLEAR_S.getLocalisedValue(name),
					exception);
			// The error is recorded rather than thrown, so the remaining devices are still
			// processed.
			externalResult.addError(error);
		}
	}

	@Override
	protected String getName() {
		return TRACE_CLEAR_COMMAND;
	}


}
