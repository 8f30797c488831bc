/*
 * Controls execution of one execution context by passing each request to the run control, reset,
 * execution state and image control of the connection from getConnection(). The resumeTo overloads
 * first set a temporary breakpoint through the context's breakpoint service and then resume, so
 * the target stops there, and they return that breakpoint's id. waitForStop blocks on the
 * connection object's monitor until the context no longer reports running, with an optional
 * timeout. setExecutionAddressToEntryPoint moves every active context, not only this one, to the
 * image entry point and announces the change in a single stopped-state event.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.python.core.PyBoolean;
import org.python.core.PyInteger;

/**
 * Execution control for a single execution context. Instances are handed out wrapped in a proxy whose
 * {@link EngineTaskSubmitter} forwards the calls to this object.
 */
public class ExecutionService extends PerExecutionContext implements IExecutionService {

    /**
     * Private, so instances come only from create, which returns the proxy rather than this
     * object.
     */
    private ExecutionService(ExecutionContext executionContextObject) {
        super(executionContextObject);
    }

    /**
     * The proxy implements only IExecutionService, so members outside that interface, such as the
     * private setExecutionAddress overload, cannot be reached through it. The proxy class is
     * defined in the class loader of Debugger.
     */
    static IExecutionService create(ExecutionContext executionContextObject) {
        ExecutionService es = new ExecutionService(executionContextObject);
        return (IExecutionService)Proxy.newProxyInstance(Debugger.class.getClassLoader(), new Class<?>[]{IExecutionService.class}, new EngineTaskSubmitter(es));
    }

    public boolean isRunning() throws DebugException {
        return getConnection().isRunning(executionContext);
    }

    public boolean isStopped() throws DebugException {
        return getConnection().isStopped(executionContext);
    }

    public void resetTarget() throws FeatureNotSupportedException, DebugException {
        getConnection().getReset().reset(executionContext, null);
    }

    public void resume() throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
        getConnection().getRunControl().run(executionContext, false);
    }

    /**
     * The breakpoint is set before resuming so that it is already in place when the target starts.
     * resume() is called on this object directly, not through the proxy. The returned id can be
     * passed to the breakpoint service, for example to remove the breakpoint.
     */
    public int resumeTo(Object address) throws DebugException {
        int newBp = getExecutionContext().getBreakpointService().setTemporaryBreakpoint(address);
        resume();
        return newBp;
    }

    /**
     * Same order as above, with the hardware flag passed through to the breakpoint service.
     */
    public int resumeTo(Object address, PyBoolean hardwareBreakpoint) throws DebugException {
        int newBp = getExecutionContext().getBreakpointService().setTemporaryBreakpoint(address, hardwareBreakpoint);
        resume();
        return newBp;
    }

    public int resumeTo(String fileName, PyInteger lineNumber) throws DebugException {
        int newBp = getExecutionContext().getBreakpointService().setTemporaryBreakpoint(fileName, lineNumber);
        resume();
        return newBp;
    }

    public int resumeTo(String fileName, PyInteger lineNumber, PyBoolean hardwareBreakpoint) throws DebugException {
        int newBp = getExecutionContext().getBreakpointService().setTemporaryBreakpoint(fileName, lineNumber, hardwareBreakpoint);
        resume();
        return newBp;
    }

    public void stepInstructions(int instructions) throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
        getConnection().getRunControl().step(executionContext, instructions, true);
    }

    /**
     * A single step is stepInstructions with a count of one. stepOverInstruction,
     * stepOverSourceLine and stepSourceLine follow the same pattern.
     */
    public void stepInstruction() throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
        stepInstructions(1);
    }

    /**
     * Passes a fixed count of 1 to the run control, and no overload takes a count.
     */
    public void stepOut() throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
        getConnection().getRunControl().stepOut(executionContext, 1, true);
    }

    public void stepOverInstruction() throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
        stepOverInstructions(1);
    }

    public void stepOverInstructions(int instructions) throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
        getConnection().getRunControl().stepOver(executionContext, instructions, true);
    }

    public void stepOverSourceLine() throws FeatureNotSupportedException, DebugException {
        stepOverSourceLines(1);
    }

    public void stepOverSourceLines(int lines) throws FeatureNotSupportedException, DebugException {
        getConnection().getRunControl().stepOverLines(executionContext, lines, null, true);
    }

    public void stepSourceLine() throws FeatureNotSupportedException, DebugException {
        stepSourceLines(1);
    }

    public void stepSourceLines(int lines) throws FeatureNotSupportedException, DebugException {
        getConnection().getRunControl().stepLines(executionContext, lines, null, true);
    }

    public void stop() throws ExecutionException, FeatureNotSupportedException, DebugException {
        getConnection().getRunControl().stop(executionContext);
    }

    /**
     * The running check and the wait both happen under the connection's monitor, which Object.wait
     * requires. The loop wakes on a notify of that object, on a spurious wakeup or when the wait's
     * own time runs out.
     */
    public void waitForStop(int timeout) throws FeatureNotSupportedException, DebugException {
        if (timeout < 0) {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.NEGATIVE_TIMEOUT_VALUE.format(Integer.valueOf(timeout)));
        }
        long start = System.currentTimeMillis();
        // hasTimeout is false for 0, so the timeout check in the loop never fires. Math.max(0, 0 -
        // elapsed) then gives wait(0), which Object.wait treats as waiting until notified.
        final boolean hasTimeout = timeout > 0;
        long elapsed = System.currentTimeMillis() - start;
        synchronized (getConnection()) {
            while (getConnection().isRunning(executionContext)) {
                try {
                    // Waits only for the time still left. With timeout 500, a wakeup after 200 ms
                    // that finds the context still running sets elapsed to 200, so the next wait
                    // is 300 ms.
                    getConnection().wait(Math.max(0, timeout - elapsed));
                    elapsed = System.currentTimeMillis() - start;
                    // The running state is read again after waking. A context that stopped just as
                    // the time ran out therefore ends the loop normally instead of throwing.
                    if (getConnection().isRunning(executionContext) && hasTimeout && elapsed >= timeout) {
                        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.WAIT_FOR_STOP_TIMED_OUT);
                    }
                    // Joins the event manager after every wakeup, before the running state is
                    // checked again.
                    getConnection().getEventManager().join();
                }
                catch (InterruptedException e) {
                    // An interrupt during the wait surfaces as an interpreter exception rather
                    // than as InterruptedException.
                    throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.WAIT_FOR_STOP_INTERRUPTED);
                }
            }
            // Also reached when the context was not running on entry, so every successful return
            // joins the event manager at least once.
            getConnection().getEventManager().join();
        }
    }

    /**
     * Delegates with 0, which means no time limit.
     */
    public void waitForStop() throws FeatureNotSupportedException, DebugException {
        waitForStop(0);
    }

    public void setExecutionAddress(Object address) throws RegisterException, FeatureNotSupportedException, DebugException {
        // parseAddress, which is inherited, turns the caller's object into an IAddress before the
        // private overload applies it.
        setExecutionAddress(parseAddress(address));
    }

    private void setExecutionAddress(IAddress parsedAddress) throws RegisterException, FeatureNotSupportedException, DebugException {
        getConnection().getExecutionState().setExecutionAddress(executionContext, parsedAddress);
    }

    public Address getExecutionAddress() throws RegisterException, FeatureNotSupportedException, DebugException {
        // Wraps the connection's IAddress in the Address type that these interfaces return.
        return new Address(getConnection().getExecutionState().getExecutionAddress(executionContext));
    }

    public Address setExecutionAddressToEntryPoint() throws FeatureNotSupportedException, DebugException {
        // Fails early, before the entry point is read, when the connection's capabilities lack
        // ALLOW_SETTING_OF_ENTRY_POINT.
        if (!getConnection().getCapabilities().checkIf(ConnectionCapabilities.ALLOW_SETTING_OF_ENTRY_POINT)) {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.SETTING_OF_ENTRY_POINT_NOT_ALLOWED);
        }
        IAddress entryPoint = getConnection().getImageControl().getEntryPoint();
        if (getConnection().getCapabilities().checkIf(ConnectionCapabilities.ALLOW_SETTING_OF_ENTRY_POINT)) {
            // Sets the entry point on every active context of the connection, not just the context
            // this service belongs to.
            for(com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext execCtx : getConnection().listActiveExecutionContexts()) {
                getConnection().getExecutionState().setEntryPoint(execCtx, entryPoint);
            }
            // Statuses are gathered only after all contexts have been updated, so each one reports
            // the execution address read after the change.
            List<IExecutionStatus> execStatuses = new ArrayList<IExecutionStatus>();
            for(com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext execContext : getConnection().listActiveExecutionContexts()) {
                IAddress stoppedAddress = getConnection().getExecutionState().getExecutionAddress(execContext);
                
                // NonLazyAddress wraps the address just read, and the stopped status also carries
                // the register set keys of that context's register context.
                execStatuses.add(ExecutionStatusFactory.createStoppedStatus(getConnection(), execContext, new NonLazyAddress(stoppedAddress),getConnection().getRegisterContext(execContext).getRegisterSetKeys()));
            }
            // One event carries the status of every active context, so listeners see the whole
            // change at once rather than one event per context.
            getConnection().getEventSource().sendEvent(new ExecutionStateChangedEvent(getConnection(), execStatuses, true, false));
        }
        // Returns the entry point read from image control, not an address read back from any
        // context.
        return new Address(entryPoint);
    }

}
