/*
 * Implements the "trace list" command, which prints a header and then one indented line per
 * capture device, followed by a header and one line per trace source. A device counts as enabled
 * when its name is a key in the manager's map of connected devices, and a source counts as enabled
 * when it reports so itself. Entries that are not enabled get a disabled suffix, and an empty list
 * prints a single indented "none" line. Devices keep the order the manager returns them in, while
 * source lines are sorted.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalException;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalCommandResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TraceList extends TraceCommandAbstract
{
	private static  String TRACE_LIST_COMMAND = "trace list";

	private static final String SPACE = " ";

	private static final String INDENT = "  ";
	
	public TraceList(TraceCommandManager traceCommandManager)
	{
		super(traceCommandManager);
	}

	@Override
	protected String getName()
	{
		return TRACE_LIST_COMMAND;
	}

	@Override
	public String getHelpText()
	{
		return null;
	}

	public void call(List<String> args, IExternalCommandResult externalResult, IConnection connection) throws ExternalException
	{
		Map<String,ITraceCapture> traceCaptureInterfaces = mTraceCommandManager.getConnectedCaptureDevicesMapByName();
		
		ArrayList<ITraceCapture> allTraceCaptureDevices = mTraceCommandManager.getAllTraceCaptureDevices();
		
		ArrayList<String> captureDeviceNames = new ArrayList<String>();
		
		for(ITraceCapture iTraceCapture : allTraceCaptureDevices)
		{
			String name = iTraceCapture.getName();
			
			// Devices are matched by name, so two devices that share a name get the same marking.
			if(traceCaptureInterfaces.containsKey(name))
			{
				captureDeviceNames.add(INDENT + name);
			}
			else
			{
				captureDeviceNames.add(INDENT + name + SPACE + Messages.DISABLED_1.getLocalisedValue());
			}
		}
		
		externalResult.addInfo(Messages.TRACE_CAPTURE_LIST_HEADER.getLocalisedValue());
		
		if(captureDeviceNames.size() != 0)
		{
			for (String captureDeviceName : captureDeviceNames)
			{
				externalResult.addInfo(captureDeviceName);
			}
		}
		else
		{
			externalResult.addInfo(INDENT + Messages.NONE.getLocalisedValue());
		}
		
		// Because every line has the same indent prefix, the TreeSet sorts the lines by source
		// name and then by suffix. Identical lines are merged, so two enabled sources with the
		// same name print once.
		TreeSet<String> sourceNames = new TreeSet<String>();
		
		Collection<ITraceSource> traceSources = mTraceCommandManager.getTraceSources();

		for(ITraceSource iTraceSource : traceSources)
		{
			if(iTraceSource.isEnabled())
			{
				sourceNames.add(INDENT + iTraceSource.getName());
			}
			else
			{
				sourceNames.add(INDENT + iTraceSource.getName() + SPACE + Messages.DISABLED_1.getLocalisedValue());
			}
		}
		
		externalResult.addInfo(Messages.TRACE_SOURCE_LIST_HEADER.getLocalisedValue());
		
		if(sourceNames.size() != 0)
		{
			for(String name : sourceNames)
			{
				externalResult.addInfo(name);
			}
		}
		else
		{
			externalResult.addInfo(INDENT + Messages.NONE.getLocalisedValue());
		}
	}
}
