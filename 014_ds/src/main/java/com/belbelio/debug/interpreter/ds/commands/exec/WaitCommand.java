package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.TimeOutException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.PauseCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Handles the "wait" command, which pauses execution until a stopping event occurs on the target, it must return immediately if a stop event has occurred
 * previously.
 */
public class WaitCommand extends PauseCommand {

    /**
     * Constructor
     * 
     * @param pe The parsed command
     * @param handle The command handle
     * @throws DebugException If the command cannot be created
     */
    public WaitCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
        super(pe, handle);
    }

    /**
     * Reports true. execute synchronizes on the connection itself for its wait loop.
     */
    @Override
    public boolean isThreadSafe() {
        return true;
    }

    @Override
    public void validate(IConnection executionServer) throws DSException {

        // At most one parameter is accepted. With none, PauseCommand's validation is skipped
        // entirely.
        if (getParameters().size() > 1) {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }

        if (getParameters().size() == 1) {
            super.validate(executionServer);
        }
    }

    /**
     * Invokes the wait command.
     * 
     * @param executionServer The connection, must not be null
     * @param execContext The execution context this command is executing
     * @param state The interpreter state
     * @return The command result
     * @throws TimeOutException If the target doesn't stop after the required time.
     */
    @Override
    public ICommandResult execute(final IConnection executionServer, final IExecutionContext execContext, final DSInternalState state)
            throws TimeOutException, DebugException {

        ICommandResult result = getCommandResult();

        try {
            long iTimeout = executionServer.execute(new IEngineTask<DebugException, Long>() {
                @Override
                public Long run() throws DebugException {
                    return getTimeInMillis(state, execContext);
                }
            });

            // Zero is allowed and means no time limit. Only a negative value such as -5 is
            // rejected.
            if (iTimeout < 0) {
                throw new DSException(Messages.NEGATIVE_TIMEOUT_VALUE.format(iTimeout));
            }

            // Object.wait requires holding the connection's monitor. A wake-up comes from a notify
            // on the connection, from the timeout expiring, or spuriously.
            synchronized (executionServer) {

                // Wait on the connection until the target stops, joining the event manager after each wake-up.
                // A timeout of zero waits without limit.
                long startTime = System.currentTimeMillis();
                boolean bHasTimeout = iTimeout > 0;
                long currentTime = System.currentTimeMillis() - startTime;

                // The running state is checked again after every wake-up because wait can return
                // early. A target that is already stopped skips the loop and returns at once.
                while (executionServer.isRunning(execContext)) {

                    try {
                        // With no timeout, iTimeout - currentTime is 0, and wait(0) blocks until
                        // notified. With 1000 ms and 300 ms elapsed, it waits up to 700 ms.
                        executionServer.wait(Math.max(0, iTimeout - currentTime));

                        currentTime = System.currentTimeMillis() - startTime;

                        if (executionServer.isRunning(execContext)) {

                            // The timeout is raised only if the target is still running after the
                            // wake-up, so a stop that arrives during the last wait takes priority
                            // over the limit.
                            if (bHasTimeout && (currentTime >= iTimeout)) {
                                throw new TimeOutException(Messages.WAIT_FOR_STOPPED_TIMED_OUT);
                            }
                        }

                        // The event manager is joined after every wake-up and once more after the
                        // loop. The final join also runs when the target was already stopped on
                        // entry.
                        executionServer.getEventManager().join();
                    } catch (InterruptedException e) {
                        throw new DebugException(Messages.WAIT_FOR_STOPPED_INTERRUPTED);
                    }
                }

                executionServer.getEventManager().join();
            }
        } catch (DebugException de) {
            // DebugExceptions are recorded on the result instead of propagating, so the caller
            // always receives a result.
            result.addError(de);
        }

        return result;
    }

}
