package com.belbelio.debug.interpreter.ds.commands.external;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.LeafCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A representation of a single user-defined debugger command backed by an external callback.
 */
public class ExternalCommandHandle extends LeafCommandHandle {

    /**
     * The callback that will be fired when the command is executed
     */
    private final IExternalDSCommandCallback callback;

    public ExternalCommandHandle(String canonicalName, IExternalDSCommandCallback callback, ICommandHandle parentHandle, String textHelp,
            CommandGroup group) {
        // Registered under CommandGroup.USERDEFINED. A null textHelp falls back to the built-in
        // help lookup in LeafCommandHandle.
        super(canonicalName, textHelp, parentHandle, CommandGroup.USERDEFINED);
        this.callback = callback;
    }

    /**
     * @return false, external commands are never built in
     */
    @Override
    public boolean isBuiltin() {
        return false;
    }

    @Override
    public IDSCommand getCommand(ParsedCommand pe) throws DSException {
        // A new command object is built for each parsed command, while the callback is shared by
        // all of them.
        return new AbstractDSCommand(pe, this) {

            /**
             * Invocation of {@link IExternalDSCommandCallback#call(List, IExternalCommandResult, IConnection)} and the translation of external exceptions into internal
             * {@link DebugException}
             */
            @Override
            public ICommandResult execute(IConnection executionServer, IExecutionContext execContext, DSInternalState state)
                    throws DebugException {

                // Build the parameter list in to the format expected
                List<String> params = new ArrayList<String>();
                // Only the parameter values reach the callback, in the order they were parsed. An
                // empty parameter list gives an empty list, never null.
                for (Parameter p : getParameters()) {
                    params.add(p.getValue());
                }

                // Execute the callback
                IExternalCommandResult externalResult = new ExternalCommandResult();
                // A thrown ExternalException joins the same result as errors the callback added
                // itself. Other exception types propagate out of execute.
                try {
                    callback.call(params, externalResult, executionServer);
                } catch (ExternalException e) {
                    externalResult.addError(e);
                }

                // Return a result in the format that the rest of DS expects
                return adaptExternalCallbackResult(externalResult);
            }

            /**
             * Converts from {@link IExternalCommandResult} into {@link ICommandResult} for a single command. The main work here is the conversion of
             * {@link ExternalException} into a {@link DSException}.
             * 
             * @param internalResult Result from an external command
             * @return A result for consumption by the DS command loop
             */
            private ICommandResult adaptExternalCallbackResult(IExternalCommandResult internalResult) {
                // Create a DS command result and transcribe all of the low level information
                ICommandResult dsResult = getCommandResult();
                // Infos and warnings are passed through unlocalised and in the order they were
                // added.
                for (String s : internalResult.getInfos()) {
                    dsResult.addInfo(new UnlocalisedMessage(s));
                }

                for (String s : internalResult.getWarnings()) {
                    dsResult.addWarning(new UnlocalisedMessage(s));
                }

                // Each error becomes its own DSException that names this command and keeps the
                // original exception as its cause.
                for (ExternalException e : internalResult.getErrors()) {

                    IFormattedMessage error = Messages.ERROR_IN_EXTERNAL_COMMAND.format(handle.getName(), e.getLocalizedMessage());
                    DSException de = new DSException(error, e);
                    dsResult.addError(de);
                }

                return dsResult;
            }
        };
    }
}
