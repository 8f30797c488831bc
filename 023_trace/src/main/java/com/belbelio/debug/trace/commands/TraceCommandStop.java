/*
 * Implements the "trace stop" command. It stops each capture device that preflight selects from
 * the arguments, but only if the device is currently active. Each device's outcome is added to the
 * result as info or as an error, so a failure on one device does not prevent the remaining devices
 * from being tried.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalException;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalCommandResult;

import java.util.List;

public class TraceCommandStop extends TraceCommandAbstract {

    /**
     * getName returns this text, and call passes it to preflight so that messages name the
     * command.
     */
    private static String TRACE_STOP_COMMAND = "trace stop";

    public TraceCommandStop(TraceCommandManager traceCommandManager)
    {
        super(traceCommandManager);
    }

    @Override
    public String getHelpText() {
        return null;
    }

    public void call(List<String> args, IExternalCommandResult externalResult, IConnection connection) throws ExternalException {
        captureAnalytics(connection);
        List<ITraceCapture> list = preflightTraceCaptureList(TRACE_STOP_COMMAND, args, externalResult);
        for(ITraceCapture traceCapture : list)
        {
            traceStop(externalResult, traceCapture);
        }
    }

    private static void traceStop(IExternalCommandResult externalResult, ITraceCapture capture) {
        String name = Messages.TRACE_CAPTURE_DEVICE_S_1.getLocalisedValue(capture.getName());
        try
        {
            // An inactive device is reported as not active and stop is never called on it.
            if(capture.isActive())
            {
                capture.stop();
                externalResult.addInfo(Messages.S_STOPPED.getLocalisedValue(name));
            }
            else
            {
                externalResult.addInfo(Messages.NOT_ACTIVE.getLocalisedValue(name));
            }
        }
        catch (DTSLException exception)
        {
            ExternalException error = new ExternalException(Messages.ERROR_ATEMPTING_TO_STOP_S.getLocalisedValue(name), exception);
            externalResult.addError(error);
        }
    }

    @Override
    protected String getName() {
        return TRACE_STOP_COMMAND;
    }
}
