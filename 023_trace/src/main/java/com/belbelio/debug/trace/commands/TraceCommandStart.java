/*
 * Implements the "trace start" command. It starts each capture device that preflight selects from
 * the arguments, unless the device is already active. Each device's outcome is added to the result
 * as info or as an error, so a failure on one device does not prevent the remaining devices from
 * being tried.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalException;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalCommandResult;

import java.util.List;

public class TraceCommandStart extends TraceCommandAbstract {

    /**
     * getName returns this text, and call passes it to preflight so that messages name the
     * command.
     */
    private static String TRACE_START_COMMAND = "trace start";

    public TraceCommandStart(TraceCommandManager traceCommandManager)
    {
        super(traceCommandManager);
    }

    @Override
    public String getHelpText() {
        return null;
    }

    public void call(List<String> args, IExternalCommandResult externalResult, IConnection connection) throws ExternalException {
        captureAnalytics(connection);
        List<ITraceCapture> list = preflightTraceCaptureList(TRACE_START_COMMAND, args, externalResult);
        // Preflight reports its problems through the result, and the loop then runs over whatever
        // list it returns.
        for(ITraceCapture traceCapture : list)
        {
            traceStart(externalResult, traceCapture);
        }
    }

    private static void traceStart(IExternalCommandResult externalResult, ITraceCapture capture) {
        String name = Messages.TRACE_CAPTURE_DEVICE.getLocalisedValue(capture.getName());
        try
        {
            // An active device is reported but not restarted, so repeating the command leaves
            // running captures untouched.
            if(capture.isActive())
            {
                externalResult.addInfo(Messages.TRACE_ACTIVE.getLocalisedValue(name));
            }
            else
            {
                capture.start();
                externalResult.addInfo(Messages.TRACE_STARTED.getLocalisedValue(name));

            }
        }
        catch (DTSLException exception)
        {
            ExternalException error = new ExternalException(Messages.TRACE_START_ERROR.getLocalisedValue(name), exception);
            externalResult.addError(error);
        }
    }

    @Override
    protected String getName() {
        return TRACE_START_COMMAND;
    }
}
