package com.belbelio.debug.interpreter.ds.commands.flash;

import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.engine.settings.OnOffAutoSetting;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.MemoryWriteEvent;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.flashprogrammer.FlashProgrammerException;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;
import com.belbelio.debug.flashprogrammer.IProgress;
import com.belbelio.debug.flashprogrammer.TargetStatus;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.os.semihosting.settings.SemihostingEnabledSetting;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the "flash load" command.
 *
 */
public class FlashLoadCommand extends AbstractDSCommand {

    /** The Log */
    private static final Log LOG = LogFactory.getLog(FlashLoadCommand.class);

    /** The separator between a device name and its overrides. */
    private static final char OVERRIDE_SEPARATOR = ':';

    /** The default separator for device overrides parameters. */
    private static final String PARAMETER_SEPARATOR = ",";

    /** The default separator between device override name and value. */
    private static final char VALUE_SEPARATOR = '=';

    /** The image file */
    private File image;

    /** The set of devices */
    private Set<String> devices = new HashSet<String>();

    /** The devices overrides */
    private Map<String, Map<String, String>> overrides = new HashMap<String, Map<String, String>>();

    /**
     * Constructor.
     *
     * @param pc the command to parse
     * @param handle the command handle
     */
    public FlashLoadCommand(ParsedCommand pc, ICommandHandle handle) {
        super(pc, handle);
    }

    /**
     * Executes the command.
     *
     * @param context connection used when executing the command.
     * @param execContext the execution context.
     * @param state the interpreter state.
     *
     * @throws DebugException if any error occurs.
     * @return the command result.
     */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException {
        DSFlashClient client = new DSFlashClient(context, getCommandResult());
        // Starts as an empty list, so the finally block has something to pass even if disabling
        // breakpoints throws.
        List<IBreakpoint> breakpoints = Collections.emptyList();
        IFlashProgrammer programmer = context.getFlashProgrammer(client);

        try {
            breakpoints = disableBreakpoints(context, execContext);

            // With no device names the programmer picks the devices itself, and the overrides are
            // not used.
            if (devices.isEmpty()) {
                programmer.program(image);
            } else {
                programmer.program(devices, image, overrides);
            }
        } catch (FlashProgrammerException e) {
            throw new DebugException(Messages.FLASH_PROGRAM_FAILED, e);
        } finally {
            // close is always called, even after a failure. The status it returns decides how the
            // debugger view is restored.
            TargetStatus status = programmer.close();
            // Breakpoints are only re-enabled when the target kept its state. Otherwise
            // semihosting is turned off, cached memory is flushed and a write event is sent,
            // because target memory may no longer match.
            if (status == TargetStatus.STATE_RETAINED) {
                enableBreakpoints(execContext, breakpoints);
            } else {
                disableSemihostingIfActive(context, execContext);
                context.getMemoryContext().getMemoryManager().flushAllCachedRegions();
                context.getEventSource().sendEvent(new MemoryWriteEvent(context, execContext));
            }
            // The summary combines the last OperationResult reported to the client with the status
            // returned by close.
            getCommandResult().addInfo(getCompletionMessage(client.opResult, status));
        }

        return getCommandResult();
    }

    /** {@inheritDoc} */
    @Override
    public void validate(final IConnection context, DSInternalState state) throws DSException {
        List<Parameter> parameters = getRawParameters();

        if (parameters.size() < 1) {
            throw new DSException(Messages.TOO_FEW_PARAMETERS.format());
        }

        // First parameter is the image path.
        Parameter first = parameters.get(0);
        image = state.parsePath(first.getValue());

        for (int i = 1; i < parameters.size(); i++) {
            String param = parameters.get(i).getValue();
            // For example, "dev:a=1,,b=x=y" gives device "dev" with {a=1, b=x=y}. Empty entries
            // are skipped, and each value starts after the first '='. A ':' at index 0 is not
            // treated as a separator, so the whole text becomes the device name.
            final int sep = param.indexOf(OVERRIDE_SEPARATOR);
            if (sep > 0) {
                String device = param.substring(0, sep);
                Map<String, String> values = new HashMap<String, String>();
                String[] entries = param.substring(sep + 1).split(PARAMETER_SEPARATOR);
                for (String p : entries) {
                    if (!p.isEmpty()) {
                        int valsep = p.indexOf(VALUE_SEPARATOR);
                        // An override entry with no '=' rejects the whole command.
                        if (valsep < 0) {
                            throw new DSException(Messages.FAILED_TO_PARSE_OVERRIDE_PARAMETER.format(device, p));
                        }
                        values.put(p.substring(0, valsep), p.substring(valsep + 1));
                    }
                }
                devices.add(device);
                // If the same device is named again, its later overrides replace the earlier ones.
                overrides.put(device, values);
            } else {
                devices.add(param);
            }
        }
    }

    /**
     * Disable enabled breakpoints, returning a list of those disabled;  so that they can be re-enabled later.
     *
     * @param connection The target to disable breakpoints on.
     * @param execContext the execution execContext.
     *
     * @throws DebugException if an error occurs
     * @return A list of breakpoints which were disabled.
     */
    private List<IBreakpoint> disableBreakpoints(IConnection connection, IExecutionContext execContext) throws DebugException {
        List<IBreakpoint> breakpoints = connection.getBreakpointControl().listBreakpoints();
        List<IBreakpoint> disabled = new ArrayList<IBreakpoint>();

        for (IBreakpoint bp : breakpoints) {
            if (bp.isEnabled()) {
                bp.disable(execContext);
                disabled.add(bp);
            }
        }
        return disabled;
    }

    /**
     * Enables a set of breakpoints.
     *
     * @param execContext execution execContext
     * @param breakpoints The breakpoints to enable.
     * @throws DebugException if an error occurs
     */
    private void enableBreakpoints(IExecutionContext execContext, List<IBreakpoint> breakpoints) throws DebugException {
        for (IBreakpoint bp : breakpoints) {
            bp.enable(execContext);
        }
    }
    
    private void disableSemihostingIfActive(IConnection connection, IExecutionContext execContext)
    {
        try {
            OnOffAutoSetting setting = connection.getSettingsRegistry().findSetting(SemihostingEnabledSetting.KEY);
            
            // Semihosting is forced off whatever its current value. If the setting cannot be
            // found, semihosting is left unchanged.
            setting.setValue(execContext, OnOffAutoSetting.OnOffAuto.OFF);
        } catch (SettingsException e) {
            // Setting not available; leave semihosting as it is.
        }
    }

    /** Gets the completion message. */
    private IFormattedMessage getCompletionMessage(IProgress.OperationResult opResult, TargetStatus status) {
        String result = ""; //$NON-NLS-1$
        String message = ""; //$NON-NLS-1$

        switch (opResult) {
            case SUCCESS:
                result = Messages.FLASH_COMPLETE.getLocalisedValue();
                break;
            case FAILURE:
                result = Messages.FLASH_FAILED.getLocalisedValue();
                break;
            case CANCELLED:
                result = Messages.FLASH_CANCELLED.getLocalisedValue();
                break;
            // Unlisted results leave the text empty, so the message is still formatted.
            default:
                break;
        }

        switch (status) {
            case STATE_RETAINED:
                message = Messages.FLASH_TARGET_STATE_RETAINED.getLocalisedValue();
                break;
            case STATE_LOST:
                message = Messages.FLASH_TARGET_STATE_LOST.getLocalisedValue();
                break;
            case HAS_RESET:
                message = Messages.FLASH_TARGET_STATE_RESET.getLocalisedValue();
                break;
            case POWER_CYCLE_REQUIRED:
                message = Messages.FLASH_TARGET_STATE_NEEDS_RESTART.getLocalisedValue();
                break;
            default:
                break;
        }

        return Messages.FLASH_LOAD_COMPLETE.format(result, message);
    }

    /** Implementation of IFlashClient for use with the flash programmer. */
    private static class DSFlashClient implements IFlashClient {

        /** The connection */
        private final IConnection connection;

        /** The result */
        private final ICommandResult result;

        /** The progress monitor */
        private IUpdatableProgressMonitor monitor;

        /** The operation result */
        private IProgress.OperationResult opResult = IProgress.OperationResult.SUCCESS;

        /**
         * Constructor.
         *
         * @param connection the target
         * @param result the ICommandResult
         */
        public DSFlashClient(IConnection connection, ICommandResult result) {
            this.connection = connection;
            this.result = result;
        }

        /* (non-Javadoc)
         * @see com.belbelio.debug.flashprogrammer.IFlashClient#isCancelled()
         */
        public boolean isCancelled() {
            // Reports not cancelled until the first operation has created a monitor.
            return monitor == null ? false : monitor.isCancelled();
        }

        /* (non-Javadoc)
         * @see com.belbelio.debug.flashprogrammer.IFlashClient#operationStarted(java.lang.String, long)
         */
        public IProgress operationStarted(String message, long size) {
            // Each new operation replaces the monitor, so cancellation follows the most recent
            // one.
            monitor = new ProgressJob(connection, new UnlocalisedMessage(message));
            // -1 means the size is unknown
            if (size == -1L) {
                size = Long.MAX_VALUE;
            }
            monitor.start(size);
            return new ProgressAdapter(monitor);
        }

        /**
         * Adapter to the progress based on IUpdatableProgressMonitor for the IProgress interface.
         */
        private class ProgressAdapter implements IProgress {

            /** The IUpdatableProgressMonitor */
            private final IUpdatableProgressMonitor monitor;

            /** Constructor */
            public ProgressAdapter(IUpdatableProgressMonitor monitor) {
                this.monitor = monitor;
            }

            /* (non-Javadoc)
             * @see com.belbelio.debug.flashprogrammer.IProgress#progress(java.lang.String, long)
             */
            public void progress(String message, long completed) {
                monitor.completed(completed);
                monitor.message(new UnlocalisedMessage(message));
            }

            /* (non-Javadoc)
             * @see com.belbelio.debug.flashprogrammer.IProgress#subOperation(java.lang.String, long, long)
             */
            public IProgress subOperation(String message, long size, long parentSize) {
                // parentSize is the share of the parent's progress that this sub-operation stands
                // for.
                IUpdatableProgressMonitor sub = monitor.newSubMonitor(new UnlocalisedMessage(message), parentSize);
                // -1 means the size is unknown
                if (size == -1L) {
                    size = Long.MAX_VALUE;
                }
                sub.start(size);
                return new ProgressAdapter(sub);
            }

            /* (non-Javadoc)
             * @see com.belbelio.debug.flashprogrammer.IProgress#completed(com.belbelio.debug.flashprogrammer.IProgress.OperationResult, java.lang.String)
             */
            public void completed(OperationResult result, String message) {
                monitor.message(new UnlocalisedMessage(message));
                monitor.done();
                // This writes the enclosing client's opResult, so the last call to completed,
                // including one from a sub-operation, decides the final summary.
                opResult = result;
            }
        }

        /* (non-Javadoc)
         * @see com.belbelio.debug.flashprogrammer.IFlashClient#message(com.belbelio.debug.flashprogrammer.IFlashClient.MessageLevel, java.lang.String)
         */
        public void message(MessageLevel level, String message) {
            IFormattedMessage formatted = new UnlocalisedMessage(message);
            switch (level) {
                case DEBUG:
                    LOG.debug(formatted);
                    break;
                case INFO:
                    result.addInfo(formatted);
                    break;
                case WARNING:
                    result.addWarning(formatted);
                    break;
                // Levels other than DEBUG, INFO and WARNING are dropped.
                default:
                    break;
            }
        }

        /* (non-Javadoc)
         * @see com.belbelio.debug.flashprogrammer.IFlashClient#confirmOperation(java.lang.String)
         */
        public boolean confirmOperation(String message) {
            // Every confirmation request from the programmer is declined.
            return false;
        }
    }

}
