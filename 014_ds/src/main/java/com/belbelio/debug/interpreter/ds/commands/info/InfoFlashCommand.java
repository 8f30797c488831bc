/*
 * Builds a text report of the flash devices that the connection's flash programmer lists, with one
 * block per device. Each block gives the device name, an optional description, the inclusive
 * address range of each region and the device's key/value parameters. execute obtains the
 * programmer with a client that does nothing. It reports NO_FLASH_DEVICES when there is no
 * programmer or no device, and once it has a programmer it closes it in a finally block. The
 * region and parameter labels are padded to the width of the longer one so that the values on both
 * lines start in the same column.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashDeviceInfo;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;
import com.belbelio.debug.flashprogrammer.IFlashRegion;
import com.belbelio.debug.flashprogrammer.IProgress;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.Platform;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * {@link InfoFlashCommand} lists the devices with flash programming support.
 */
public class InfoFlashCommand extends AbstractDSCommand
{
    public InfoFlashCommand(ParsedCommand pc, ICommandHandle handle)
    {
        super(pc, handle);
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException
    {
        ICommandResult result = getCommandResult();
        IFlashProgrammer programmer = getFlashProgrammer(context);
        // A null programmer means flash programming is unavailable; nothing was obtained, so
        // nothing needs closing on this path.
        if (programmer == null)
        {
            result.addInfo(Messages.NO_FLASH_DEVICES.format());
            return result;
        }

        // The finally block closes the programmer even when getDevices or a device accessor
        // throws, so every programmer obtained above is released.
        try
        {
            List<IFlashDeviceInfo> devices = programmer.getDevices();
            StringBuilder output = new StringBuilder();
            if (!devices.isEmpty())
            {
                String regionLabel = Messages.REGIONS_LABEL.getLocalisedValue();
                String parameterLabel = Messages.PARAMETERS_LABEL.getLocalisedValue();
                // Both labels are localised, so the width is computed at run time; with "Regions"
                // (7) and "Parameters" (10) it is 10.
                int maxLabelWidth = calculateMaxLabelWidth(regionLabel, parameterLabel);

                // For each device, we produce a block of text like:
                // <NAME> [<OPTIONAL_DESCRIPTION>]
                // [ Regions: <COMMA_SEPARATED_REGION_RANGES>]
                // [ Parameters: <NEWLINE_SEPARATED_KEY_VALUE_PAIRS>]
                // <EMPTY_LINE>

                for (IFlashDeviceInfo device : devices)
                {
                    appendNameAndDescription(output, device);
                    // With a width of 10, "Regions" becomes " Regions:" plus three spaces and a
                    // trailing space, the same 13 characters as " Parameters: ", so both value
                    // columns line up.
                    appendRegionInformation(output, device, createPaddedLabel(regionLabel, maxLabelWidth));
                    appendParameterInformation(output, device, createPaddedLabel(parameterLabel, maxLabelWidth));
                    output.append(Platform.LS); // Blank line between devices.
                }

                // The whole report goes out as one unlocalised message because it is already
                // assembled from localised labels and device data.
                result.addInfo(new UnlocalisedMessage(output.toString()));
            }
            else
            {
                result.addInfo(Messages.NO_FLASH_DEVICES.format());
            }
        }
        finally
        {
            programmer.close();
        }

        return result;
    }

    private IFlashProgrammer getFlashProgrammer(IConnection connection) throws DebugException
    {
        // The client never cancels, returns no progress object, drops all messages and declines
        // every confirmation, which is enough for a command that only reads the device list.
        return connection.getFlashProgrammer(new NullFlashClient());
    }

    private void appendNameAndDescription(StringBuilder output, IFlashDeviceInfo device)
    {
        output.append(device.getName());
        if (device.getDescription() != null)
        {
            output.append(" ["); //$NON-NLS-1$
            output.append(device.getDescription());
            output.append("]"); //$NON-NLS-1$
        }
        output.append(Platform.LS); // Newline between device name and region.
    }

    private void appendRegionInformation(StringBuilder output, IFlashDeviceInfo device, String label)
    {
        output.append(label);
        String separator = ""; //$NON-NLS-1$
        // Ranges are separated by commas with no spaces, and the separator is empty only before
        // the first range.
        for (IFlashRegion region : device.getRegions())
        {
            output.append(separator);
            output.append(String.format("0x%X", region.getAddress())); //$NON-NLS-1$
            output.append('-');
            // The end address is inclusive: start plus size minus one, with the subtraction done
            // in long arithmetic first; a region at 0x8000000 of size 0x10000 prints as
            // 0x8000000-0x800FFFF.
            output.append(String.format("0x%X", region.getAddress() + (region.getSize() - 1L))); //$NON-NLS-1$
            separator = ","; //$NON-NLS-1$
        }
        // The line is ended even when the device has no regions, so the label always stands on its
        // own line.
        output.append(Platform.LS); // Newline between region and parameter
    }

    private void appendParameterInformation(StringBuilder output, IFlashDeviceInfo device, String label)
    {
        output.append(label);
        // The padding is as long as the whole padded label, 13 characters in the example above, so
        // every later key starts under the first one.
        String padding = createPadding(label.length());
        String prefix = ""; //$NON-NLS-1$
        // The first pair shares the label's line, and each pair ends its own line; with no
        // parameters only the label is written, and the line separator that execute appends next
        // ends it.
        for (Map.Entry<String, String> entry : device.getParameters().entrySet())
        {
            output.append(prefix);
            output.append(entry.getKey());
            output.append(": "); //$NON-NLS-1$
            output.append(entry.getValue());
            output.append(Platform.LS);
            prefix = padding;
        }
    }

    /**
     * Returns the length of the longest label, or 0 when no labels are passed.
     */
    private int calculateMaxLabelWidth(String... labels)
    {
        int max = 0;
        for(String label : labels)
        {
            if (label.length() > max)
            {
                max = label.length();
            }
        }
        return max;
    }

    private String createPaddedLabel(String label, int size)
    {
        // size is the maximum label width, so the difference is zero or more; a negative value
        // would make the char array allocation throw NegativeArraySizeException.
        String padding = createPadding(size - label.length());
        // The result is a leading space, the label, a colon, the padding and a trailing space, so
        // its length is always the width plus three.
        return String.format(" %s:%s ", label, padding); //$NON-NLS-1$
    }

    private String createPadding(int length)
    {
        // A length of zero gives an empty string.
        char[] buffer = new char[length];
        Arrays.fill(buffer, ' ');
        return new String(buffer);
    }

    private static class NullFlashClient implements IFlashClient
    {
        @Override
        public boolean isCancelled()
        {
            return false;
        }

        @Override
        public IProgress operationStarted(String message, long size)
        {
            return null;
        }

        @Override
        public void message(MessageLevel level, String message)
        {
            // Ignore messages
        }

        @Override
        public boolean confirmOperation(String message)
        {
            return false;
        }
    }
}
