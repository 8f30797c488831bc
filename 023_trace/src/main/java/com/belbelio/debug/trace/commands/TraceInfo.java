/*
 * Implements the "trace info" command, which reports the state of trace capture devices and trace
 * sources obtained from the shared command manager. Arguments starting with a dash are options, of
 * which only "showdisabled" is recognised; every other argument is a name, and each name is
 * reported as a device, as a source, or as both. With no names, every capture device is printed
 * first and then every trace source. Capture devices report their status and buffer usage, while
 * ARM core sources also report their configuration and their address-based trace points. Failures
 * from lookups and device queries are added to the result as errors and are not thrown, so output
 * for later entries still appears.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMv4TraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalException;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalCommandResult;
import com.belbelio.debug.trace.decode.TraceVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every lookup goes through mTraceCommandManager, which is inherited from the base class and is
 * the only state the methods share.
 */
public class TraceInfo extends TraceCommandAbstract
{
	private static  String TRACE_CAPTURE_INFO_COMMAND = "trace info";

	private static final String SPACE = " ";
	
	private static final String RANGE_SEPERATOR = " - ";
	
	private static final String COLON = ": ";
	
	/**
	 * Each nesting level adds two spaces: detail lines under a device or source get one level, and
	 * each trigger, start point, stop point or range entry gets two.
	 */
	private static final String INDENT = "  ";
	
	public TraceInfo(TraceCommandManager traceCommandManager)
	{
		super(traceCommandManager);
	}

	@Override
	protected String getName()
	{
		return TRACE_CAPTURE_INFO_COMMAND;
	}

	@Override
	public String getHelpText()
	{
		return null;
	}

	/**
	 * The showDisabled flag applies to the whole command, wherever the option appears among the
	 * names. For example, "foo -showdisabled" still reports foo even when it is disabled.
	 */
	public void call(List<String> args, IExternalCommandResult externalResult, IConnection connection) throws ExternalException
	{
		boolean showDisabled = false;
		
		ArrayList<String> newArgs = new ArrayList<String>();
		
		for(String arg : args)
		{
			// An unknown option adds an error but does not stop parsing, so the names that follow
			// are still reported.
			if(arg.startsWith("-"))
			{
				String option = arg.substring(1);
				
				if(option.equals("showdisabled"))
				{
					showDisabled = true;
				}
				else
				{
					final String error = Messages.UNKNOWN_OPTION_1.getLocalisedValue(option);

					externalResult.addError(new ExternalException(error));
				}
			}
			else
			{
				newArgs.add(arg);
			}
		}

		// When any name is given, the listing of all devices and sources is skipped entirely.
		if (newArgs.size() != 0)
		{
			for (String arg : newArgs)
			{
				infoForArg(externalResult, arg, showDisabled);
			}
		
			return;
		}
		
		// Devices and sources are checked separately, so an empty list of either prints its own
		// "none" message while the other list is still printed.
		List<ITraceCapture> connectedCaptureDevicesOrderedByName = mTraceCommandManager.getAllTraceCaptureDevices();
		
		if(connectedCaptureDevicesOrderedByName.size() != 0)
		{
			for (ITraceCapture traceCapture : connectedCaptureDevicesOrderedByName)
			{
				captureDeviceInfo(externalResult, traceCapture, showDisabled);
			}	
		}
		else
		{
			externalResult.addInfo(Messages.NO_CAPTURES.getLocalisedValue());
		}
	
		Collection<ITraceSource> traceSources = mTraceCommandManager.getTraceSources();
		
		if(traceSources.size() != 0)
		{
			for(ITraceSource iTraceSource : traceSources)
			{
				traceSourceInfo(externalResult, iTraceSource, showDisabled);
			}
		}
		else
		{
			externalResult.addInfo(Messages.NO_SOURCES.getLocalisedValue());
		}
	}

	/**
	 * A name is looked up both as a capture device and as a trace source, and the error is
	 * reported only when neither lookup finds anything.
	 */
	private void infoForArg(IExternalCommandResult externalResult, String arg, boolean showDisabled)
	{
		ITraceCapture traceCapture = mTraceCommandManager.getCaptureDevice(arg);

		ITraceSource source = mTraceCommandManager.getTraceSource(arg);
		
		if ((traceCapture == null) && (source == null))
		{
			String error = Messages.NO_TRACE_CAPTURE_DEVICE_FOUND_1.getLocalisedValue(arg);

			externalResult.addError(new ExternalException(error));
		}

		// These are two separate ifs rather than an if/else, so a name shared by a device and a
		// source prints both blocks, device first.
		if(traceCapture != null)
		{
			captureDeviceInfo(externalResult, traceCapture, showDisabled);
		}
		
		if(source != null)
		{
			traceSourceInfo(externalResult, source, showDisabled);
		}
	}

	private static void traceSourceInfo(IExternalCommandResult externalResult, ITraceSource source, boolean showDisabled)
	{
		String name = source.getName();
		
		// A disabled source is skipped silently unless showDisabled is set; in that case it is
		// listed with a disabled marker appended to its name.
		if(source.isEnabled() == false)
		{
			if(showDisabled == false)
			{
				return;
			}
			
			name = name + SPACE + Messages.DISABLED2.getLocalisedValue();
		}
		
		externalResult.addInfo(Messages.SOURCE_NAME.getLocalisedValue(name));
		externalResult.addInfo(INDENT + Messages.SOURCE_ID.getLocalisedValue(source.getStreamID()));
		externalResult.addInfo(INDENT + Messages.SOURCE_ENCODING.getLocalisedValue(source.getEncodingDisplayName()));
		
		// Only ARM core sources get the version, context ID, feature and trace point lines.
		if(source instanceof IARMCoreTraceSource)
		{
			IARMCoreTraceSource armCoreSource = (IARMCoreTraceSource)source;
		
			armCoreSourceInfo(externalResult, armCoreSource);
		}
	}
	
	private static void armCoreSourceInfo(IExternalCommandResult externalResult, IARMCoreTraceSource source)
	{
		// The size is in bytes and defaults to 4; ETMv4 sources report their own value. This value
		// only chooses the hex width used in formatAddress.
		int instructionAddressSize = 4;
		
		if(source instanceof IETMv4TraceSource)
		{
			instructionAddressSize = ((IETMv4TraceSource)source).getInstructionAddressSize();
		}
		
		externalResult.addInfo(INDENT + Messages.SOURCE_VERSION.getLocalisedValue(TraceVersion.getTraceSourceVersionString(source)));
		externalResult.addInfo(INDENT + Messages.CONTEXT_IDS.getLocalisedValue() + COLON + TraceInfo.getContextIDSize(source));
		
		boolean cycleAccurate = source.isCycleAccurate();
		
		externalResult.addInfo(INDENT + Messages.CYCLE_ACCURATE_TRACE.getLocalisedValue() + COLON + (cycleAccurate ? Messages.ENABLED.getLocalisedValue() : Messages.DISABLED.getLocalisedValue()));
		
		String virtualizationStatus;
		
		if(source.hasVirtualization())
		{
			boolean virtualizationEnabled = source.virtualizationEnabled();
			
			if(virtualizationEnabled)
			{
				virtualizationStatus = Messages.ENABLED.getLocalisedValue();
			}
			else
			{
				virtualizationStatus = Messages.DISABLED.getLocalisedValue();
			}
		}
		else
		{
			virtualizationStatus = Messages.NOT_AVAILABLE.getLocalisedValue();
		}
		
		externalResult.addInfo(INDENT + Messages.VIRTUALIZATION_EXTENSIONS.getLocalisedValue() + COLON + virtualizationStatus);
	
		String timestampingStatus;
		
		if(source.hasTimestamping())
		{
			boolean timestampingEnabled = source.timestampingEnabled();
			
			if(timestampingEnabled)
			{
				timestampingStatus = Messages.ENABLED.getLocalisedValue();
			}
			else
			{
				timestampingStatus = Messages.DISABLED.getLocalisedValue();
			}
		}
		else
		{
			timestampingStatus = Messages.NOT_AVAILABLE.getLocalisedValue();
		}
		
		externalResult.addInfo(INDENT + Messages.TIME_STAMPS.getLocalisedValue() + COLON + timestampingStatus);
	
		boolean hasTriggers = source.hasTriggers();
		
		externalResult.addInfo(INDENT + Messages.TRIGGERS.getLocalisedValue() + COLON + (hasTriggers ? Messages.YES.getLocalisedValue() : Messages.NO.getLocalisedValue()));

		// The ID list is read only when the source reports that it has triggers.
		if(hasTriggers)
		{
			Collection<Integer> triggerIDs = source.getTriggerIDs();

			// Each ID has its own try block, so an address that cannot be read adds one error and
			// the loop goes on to the remaining IDs. The start point, stop point and range loops
			// below work the same way.
			for(Integer triggerID : triggerIDs)
			{
				try
				{
					String addressString = formatAddress(instructionAddressSize, source.getTriggerAddress(triggerID));

					externalResult.addInfo(INDENT + INDENT + Messages.TRIGGER.getLocalisedValue() + COLON + addressString);
				}
				catch (DTSLException exception)
				{
					externalResult.addError(new ExternalException(exception.getFormattedMessage().getLocalisedValue(), exception));
				}
			}
			
		}
		
		boolean hasStartPoints = source.hasTraceStartPoints();
		
		externalResult.addInfo(INDENT + Messages.START_POINTS.getLocalisedValue() + COLON + (hasStartPoints ? Messages.YES.getLocalisedValue() : Messages.NO.getLocalisedValue()));

		if(hasStartPoints)
		{
			Collection<Integer> ids = source.getTraceStartPointIDs();

			for(Integer id : ids)
			{
				try
				{
					String addressString = formatAddress(instructionAddressSize, source.getTraceStartPoint(id));

					externalResult.addInfo(INDENT + INDENT + Messages.START_POINT.getLocalisedValue() + COLON + addressString);
				}
				catch (DTSLException exception)
				{
					externalResult.addError(new ExternalException(exception.getFormattedMessage().getLocalisedValue(), exception));
				}
			}
			
		}
		
		boolean hasStopPoints = source.hasTraceStopPoints();
		
		externalResult.addInfo(INDENT + Messages.STOP_POINTS.getLocalisedValue() + COLON + (hasStopPoints ? Messages.YES.getLocalisedValue() : Messages.NO.getLocalisedValue()));

		if(hasStopPoints)
		{
			Collection<Integer> ids = source.getTraceStopPointIDs();

			for(Integer id : ids)
			{
				try
				{
					String addressString = formatAddress(instructionAddressSize, source.getTraceStopPoint(id));

					externalResult.addInfo(INDENT + INDENT + Messages.STOP_POINT.getLocalisedValue() + COLON + addressString);
				}
				catch (DTSLException exception)
				{
					externalResult.addError(new ExternalException(exception.getFormattedMessage().getLocalisedValue(), exception));
				}
			}
			
		}
		
		boolean hasTraceRanges = source.hasTraceRanges();
		
		externalResult.addInfo(INDENT + Messages.TRACE_RANGES.getLocalisedValue() + COLON + (hasTraceRanges ? Messages.YES.getLocalisedValue() : Messages.NO.getLocalisedValue()));

		if(hasTraceRanges)
		{
			Collection<Integer> traceRangeIDs = source.getTraceRangeIDs();

			for(Integer traceRangeID : traceRangeIDs)
			{
				try
				{
					// Both ends are read before anything is added, so a failure on either end
					// drops the whole range line. For example, start 0x8000 and end 0x80FF at size
					// 4 print as "0x00008000 - 0x000080FF".
					String start = formatAddress(instructionAddressSize, source.getTraceRangeStart(traceRangeID));

					String end = formatAddress(instructionAddressSize, source.getTraceRangeEnd(traceRangeID));
					
					externalResult.addInfo(INDENT + INDENT + Messages.TRACE_RANGE.getLocalisedValue() + COLON + start + RANGE_SEPERATOR + end);
				}
				catch (DTSLException exception)
				{
					externalResult.addError(new ExternalException(exception.getFormattedMessage().getLocalisedValue(), exception));
				}
			}
			
		}
		
	}

	/**
	 * The size picks a zero-padded width: 0x1000 becomes "0x00001000" at size 4,
	 * "0x0000000000001000" at size 8, and "0x1000" otherwise. The width is only a minimum, so at
	 * size 4 a value above 0xFFFFFFFF still prints all of its digits.
	 */
	private static String formatAddress(int instructionAddressSize, long address)
	{
		String addressString;
		
		Long addressValue = address; 
		
		if(instructionAddressSize == 4)
		{
			addressString = String.format("0x%08X", addressValue); 
		}
		else if(instructionAddressSize == 8)
		{
			addressString = String.format("0x%016X", addressValue); 
		}
		else
		{
			addressString = String.format("0x%X", addressValue); 
		}
		return addressString;
	}

	/**
	 * The contextIDsEnabled flag is checked first, so a disabled source reports disabled whatever
	 * size it has. When the flag is on, a NONE size also reports disabled, and the three bit
	 * ranges map to the 8-, 16- and 32-bit labels.
	 */
	public static String getContextIDSize(IARMCoreTraceSource source)
	{
		String contextIDs = null;
		
		if(source.contextIDsEnabled() == false)
		{
			contextIDs = Messages.DISABLED.getLocalisedValue();
		}
		else
		{
			IARMCoreTraceSource.ContextIDSize contextIDSize = source.getContextIDSize();
			
			switch (contextIDSize)
			{
			case NONE:
				contextIDs = Messages.DISABLED.getLocalisedValue();
				break;
			case BITS_7_0:
				contextIDs = Messages.TITLE_8_BIT.getLocalisedValue();
				break;
			case BITS_15_0:
				contextIDs = Messages.TITLE_16_BIT.getLocalisedValue();
				break;
			case BITS_31_0:
				contextIDs = Messages.TITLE_32_BIT.getLocalisedValue();
				break;
			}
		}
		return contextIDs;
	}

	/**
	 * Unlike sources, which report their own enabled state, a device's enabled state is taken from
	 * the manager.
	 */
	private void captureDeviceInfo(IExternalCommandResult externalResult, ITraceCapture traceCapture, boolean showDisabled)
	{
		try
		{
			String name = traceCapture.getName();
			
			if(mTraceCommandManager.isEnabled(traceCapture) == false)
			{
				if(showDisabled == false)
				{
					return;
				}
				
				name = name + SPACE + Messages.DISABLED2.getLocalisedValue();
			}
			
			externalResult.addInfo(Messages.TRACE_CAPTURE_INFO_NAME.getLocalisedValue(name));
			externalResult.addInfo(INDENT + Messages.STATUS.getLocalisedValue(traceCapture.isActive() ? Messages.ACTIVE_1.getLocalisedValue() : Messages.STOPPED.getLocalisedValue()));

			externalResult.addInfo(INDENT + Messages.BUFFER_SIZE.getLocalisedValue(traceCapture.getMaxCaptureSize()));
			externalResult.addInfo(INDENT + Messages.BUFFER_USED.getLocalisedValue(getCaptureSize(traceCapture)));
			externalResult.addInfo(INDENT + Messages.BUFFER_WRAPPED.getLocalisedValue(getBufferWrapped(traceCapture)));
			
		}
		catch(DTSLException exception)
		{
			externalResult.addError(new ExternalException(exception.getLocalizedMessage(), exception));
		}
	}

	/**
	 * The return type is Object so that the value can be either the device's wrapped flag or a
	 * placeholder message. The placeholder is used only when the device is capturing and cannot be
	 * queried while running; a stopped device is always asked directly.
	 */
	protected static Object getBufferWrapped(ITraceCapture traceCapture) throws DTSLException
	{
		if(traceCapture.isActive())
		{
			if(traceCapture.canQueryCaptureSizeWhenRunning() == false)
			{
				return Messages.NOT_AVAILABLE_WHILE_CAPTURING_TRACE.getLocalisedValue();
			}
		}

		return traceCapture.hasWrapped();
	}

	/**
	 * Follows the same rule as getBufferWrapped: an active device that cannot be queried while
	 * running yields the placeholder text, and otherwise the device is asked for its current
	 * capture size.
	 */
	protected static Object getCaptureSize(ITraceCapture traceCapture) throws DTSLException
	{
		if(traceCapture.isActive())
		{
			if(traceCapture.canQueryCaptureSizeWhenRunning() == false)
			{
				return Messages.NOT_AVAILABLE_WHILE_CAPTURING_TRACE.getLocalisedValue();
			}
		}

		return traceCapture.getCaptureSize();
	}
}
